package com.ai.bayes.server.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet for server-sent events (text/event-stream). Each GET asking for an
 * event stream gets a new {@link EventSource} from the subclass, which is
 * opened with an emitter on the response. The stream ends when onOpen returns
 * (or the emitter is closed), so clients reconnect (as browsers do) and each
 * connection carries the batch of events the source emits in onOpen.
 */
public abstract class EventSourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log m_log = LogFactory.getLog(EventSourceServlet.class);

	private static final String EVENT_STREAM = "text/event-stream";

	protected abstract EventSource newEventSource(HttpServletRequest request);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String accept = request.getHeader("Accept");
		// Requests that don't accept text/event-stream get HttpServlet's default GET handling.
		if (accept == null || !accept.contains(EVENT_STREAM)) {
			super.doGet(request, response);
			return;
		}
		EventSource eventSource = newEventSource(request);
		if (eventSource == null) {
			// 503 when the subclass gives no source.
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType(EVENT_STREAM);
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		// Commits the status and headers before any event, so the client sees the stream open even
		// while onOpen is still waiting.
		response.flushBuffer();

		Emitter emitter = new Emitter(eventSource, response.getOutputStream());
		// close runs whatever happens, so onClose is always called. An IOException is only logged,
		// and other exceptions propagate after onClose.
		try {
			eventSource.onOpen(emitter);
		} catch (IOException e) {
			m_log.warn("event stream failed: " + e.getLocalizedMessage());
		} finally {
			emitter.close();
		}
	}

	/**
	 * Emitter writing the events on the response stream
	 */
	private static class Emitter implements EventSource.Emitter {

		private final EventSource eventSource;
		private final OutputStream output;
		private boolean closed = false;

		Emitter(EventSource eventSource, OutputStream output) {
			this.eventSource = eventSource;
			this.output = output;
		}

		@Override
		public synchronized void event(String name, String data) throws IOException {
			// event("update", "a\nb") writes "event: update\ndata: a\ndata: b\n\n".
			write("event: " + name + "\n" + dataLines(data) + "\n");
		}

		@Override
		public synchronized void data(String data) throws IOException {
			write(dataLines(data) + "\n");
		}

		@Override
		public synchronized void comment(String comment) throws IOException {
			// Clients ignore lines starting with ":", so comments can keep the connection alive
			// without delivering an event.
			write(": " + comment + "\n\n");
		}

		@Override
		public void close() {
			// Only the flag is set under the lock, so onClose runs once and outside the emitter's
			// lock. Later writes throw IOException.
			synchronized (this) {
				if (closed)
					return;
				closed = true;
			}
			eventSource.onClose();
		}

		private String dataLines(String data) throws IOException {
			StringBuilder lines = new StringBuilder();
			// Splits on \n, \r or \r\n, so each line becomes its own data field. Empty data gives
			// no data line, and a bare blank line is sent.
			BufferedReader reader = new BufferedReader(new StringReader(data));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.append("data: ").append(line).append("\n");
			}
			return lines.toString();
		}

		private void write(String text) throws IOException {
			if (closed)
				throw new IOException("event stream closed");
			output.write(text.getBytes("UTF-8"));
			output.flush();
		}
	}
}
