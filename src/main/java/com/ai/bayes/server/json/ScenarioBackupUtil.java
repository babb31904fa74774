/*
 * Writes scenarios to JSON backup files and restores them. Each file has "bn", the network graph
 * written by WriteJSON, and "scenario", the keyed map form from JSONBayesUtil. backupScenarios
 * writes one file per scenario, zips them under a timestamped name and deletes the loose files.
 * loadScenariosFromZip unpacks entries into a temporary directory and feeds each file to
 * loadScenarioFromFile, which rebuilds only name, network, goal and test frequency.
 */
package com.ai.bayes.server.json;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.parser.WriteJSON;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.TestScenarioGoal;
import com.ai.util.resource.TempDir;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javabayes.jb.graph.Graph;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class ScenarioBackupUtil {

	private static final Log m_log = LogFactory.getLog(ScenarioBackupUtil.class);
	/**
	 * Removes a leading dot and any of \ / : * ? " < > | from file names, e.g. "my/scen:1.json"
	 * becomes "myscen1.json".
	 */
	private static final String nastyChars = "^\\.|[\\\\/:*?\"<>|]";


	/**
	 * 
	 * @param scenarioConfig
	 * @param backupDir
	 * @param fileName
	 * @throws IOException
	 */
	public static void backupScenario(ScenarioConfig scenarioConfig, String backupDir, String fileName) throws IOException {
		m_log.debug("backupScenario("+scenarioConfig.getName() + "), on " + backupDir + "." + fileName);
		File file = new File(backupDir);
		// Only the file name is cleaned; backupDir is used as given.
		File backupFile = new File(file, fileName.replaceAll(nastyChars, ""));
		backupScenario(scenarioConfig, backupFile);
	}

	/**
	 * 
	 * @param scenarioConfig
	 * @param backupFile
	 * @throws IOException 
	 */
	public static void backupScenario(ScenarioConfig scenarioConfig, File backupFile) throws IOException {
		m_log.debug("backupScenario("+scenarioConfig.getName() + "), on " + backupFile.getName());

		WriteJSON writeJSON = new WriteJSON();
		BayesianNetwork bayesianNetwork = scenarioConfig.getBayesianNetwork();
		Graph graph = bayesianNetwork.getGraph();
		StringWriter sw = new StringWriter();
		writeJSON.write(sw, graph);
		String bnString = sw.toString();
		JSONObject obj = new JSONObject();
		obj.put("bn", bnString);
		// The keyed form is required because getTestScenarioTarget reads its target object on
		// restore.
		obj.put("scenario", JSONBayesUtil.getScenarioConfigAsJSON(scenarioConfig.getID(), scenarioConfig));
		FileWriter fileWriter = null;
		try {
			try {
				fileWriter = new FileWriter(backupFile);
				fileWriter.write(obj.toJSONString());
			} catch (IOException e) {
				// Open and write failures escape unchecked as RuntimeException; only a failed
				// close surfaces as IOException.
				throw new RuntimeException(e);
			}
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					m_log.error(e.getLocalizedMessage());
					throw new IOException(e);
				}
			}
		}

	}

	/**
	 * 
	 * @param file
	 * @return scenario-config to be started
	 * @throws IOException
	 * @throws ParseException
	 * @throws javabayes.jb.io.in.ParseException
	 */
	public static ScenarioConfig loadScenarioFromFile(File file) throws IOException, ParseException, javabayes.jb.io.in.ParseException {
		m_log.debug("loadScenarioFromFile("+file.getName()+")");
		// Lines are rejoined with "\n", so the parser sees the whole file as one string.
		BufferedReader reader = new BufferedReader(new FileReader(file) );
		StringBuffer s = new StringBuffer();
		String line;
		try {
			while ((line  = reader.readLine()) != null) {
				s.append(line);
				s.append("\n");
			}
		} finally {
			reader.close();
		}
		JSONObject obj = (JSONObject) new JSONParser().parse(s.toString());
		JSONObject sc = (JSONObject) obj.get("scenario");
		String bn = (String) obj.get("bn");
		// Read as Number, so any numeric JSON type works. A missing "frequency" throws at intValue
		// below.
		Number frequency = (Number) sc.get("frequency");
		BayesianNetwork bayesianNetwork =  BayesianNetwork.load(bn);
		TestScenarioGoal testScenarioGoal = JSONBayesUtil.getTestScenarioTarget(sc);
		ScenarioConfig scenarioConfig = new ScenarioConfig((String) sc.get("name"), bayesianNetwork, testScenarioGoal) ;
		scenarioConfig.setTestFrequency(frequency.intValue());
		return scenarioConfig;
	}

	/**
	 * 
	 * @param scenarioConfigs
	 * @param backupDir
	 * @throws IOException 
	 */

	public static synchronized File backupScenarios(Collection<ScenarioConfig> scenarioConfigs, File backupDir) throws IOException {
		m_log.debug("backupScenarios("+backupDir+")");
		ArrayList<File> files = new ArrayList<File>();
		int i=0;
		for (ScenarioConfig scenarioConfig : scenarioConfigs) {
			// The running index keeps names unique, e.g. two scenarios named "A" become A_0.json
			// and A_1.json. A null name becomes "null".
			File file = new File (backupDir,String.valueOf(scenarioConfig.getName()).replaceAll(nastyChars, "")+"_"+(i++)+".json");
			backupScenario( scenarioConfig, file);
			files.add(file);
		}
		// Seconds since the epoch, giving names such as backup_<seconds>.zip.
		Long num = System.currentTimeMillis()/1000;
		String backupFile = "backup"+"_"+num+".zip";
		File zipFile = new File(backupDir, backupFile);		
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		BufferedInputStream in = null;
		byte[] data    = new byte[1024];
		try {
			for (File file: files) {
				m_log.debug("backupScenario("+file+")");
				in = new BufferedInputStream(new FileInputStream(file),1024);
				// Entries are stored flat under the bare file name, which is what
				// loadScenariosFromZip resolves against its temp directory.
				out.putNextEntry(new ZipEntry(file.getName())); // name of the file inside the zip file 
				int len;
				while ((len = in.read(data)) > 0) {
					out.write(data, 0, len);
				}
				out.closeEntry();
				in.close();
			}
			out.flush();
		} finally {
			if (in != null) in.close();
			out.close();
		}
		
		// Deleted only after the zip is closed, so just the archive remains in backupDir.
		for (File file: files) {
			file.delete();
		}
		
		return zipFile;
	}

	/**
	 * 
	 * @param zipFile
	 * @return
	 * @throws IOException
	 * @throws javabayes.jb.io.in.ParseException
	 * @throws ParseException 
	 */
	public static Collection<ScenarioConfig> loadScenariosFromZip(File zipFile) throws IOException, javabayes.jb.io.in.ParseException, ParseException {
		m_log.debug("loadScenariosFromZip("+zipFile+")");
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		byte[] buffer = new byte[4096];
		int numBytes;		
		ArrayList<File> files = new ArrayList<File>();
		TempDir tempDir = TempDir.createDefaultTempdir();
		// Canonicalising "dir/." gives the directory's resolved path for the prefix check below.
		String tempDirPath = new File(tempDir.getDir(), ".").getCanonicalPath();

		try {
			for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) {
				m_log.debug("unzip scenario("+ze.getName()+")");
				try {  
					// The check appends the separator so a sibling path that only shares the
					// prefix, such as a directory named tmpX beside tmp, does not pass.
					File file = new File(tempDir.getDir(), ze.getName());
					// skip entries that would be extracted outside the temporary directory
					if (!file.getCanonicalPath().startsWith(tempDirPath + File.separator)) {
						continue;
					}
					FileOutputStream fos = new FileOutputStream(file);  
					try {
						// read returns -1 at the end of the current entry, not of the whole
						// archive.
						while ((numBytes = zis.read(buffer, 0, buffer.length)) != -1) {
							fos.write(buffer, 0, numBytes);
						}
					} finally {
						fos.close();
					}
					files.add(file);
				} finally {
					// Runs for skipped entries too, which lets getNextEntry advance past their
					// data.
					zis.closeEntry();
				}
			}
		} finally {
			zis.close();
		}
		ArrayList<ScenarioConfig> scenarioConfigs = new ArrayList<ScenarioConfig>();
		// Parsing starts only after every entry is extracted. Each file is deleted once loaded,
		// and a parse failure stops the loop with the remaining files left in place.
		for (File file: files) {
			m_log.debug("loadScenarioFromZip("+file+")");
			scenarioConfigs.add(loadScenarioFromFile(file));
			file.delete();
		}
		
		return scenarioConfigs;
	}
}
