/*
 * Stand-in for the javabayes library (javabayes.embayes.data.CategoricalVariable),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.data;

/**
 * A discrete variable: its states, its table P(this | parents) and its hard evidence.
 */
public class CategoricalVariable {
    private String name;
    private String[] categories;
    private int observed = -1; // index of the observed category, -1 when not observed
    private CategoricalProbability probability;

    /** A new, unobserved variable with a uniform prior. */
    public CategoricalVariable(String name, String[] categories) {
        this.name = name;
        this.categories = categories.clone();
        this.probability = new CategoricalProbability(new CategoricalVariable[] { this }, null);
    }

    public String getName() {
        return name;
    }

    /** Renames the variable (used by Node.setName). */
    public void setName(String name) {
        this.name = name;
    }

    public String[] getCategories() {
        return categories.clone();
    }

    public String getCategory(int index) {
        return categories[index];
    }

    public int indexOfCategory(String category) {
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equals(category))
                return i;
        }
        return -1;
    }

    /**
     * Replaces the states (used by ContentsChanceNode.setCategories). With another number of states the
     * evidence is cleared and the table becomes uniform at the new size.
     */
    public void setCategories(String[] newCategories) {
        boolean resized = newCategories.length != categories.length;
        categories = newCategories.clone();
        if (resized) {
            observed = -1;
            probability = new CategoricalProbability(probability.getVariables(), null);
        }
    }

    public String getObservedCategory() {
        return observed < 0 ? null : categories[observed];
    }

    /** Sets hard evidence; an unknown state leaves the variable unobserved. */
    public void setObservedCategory(String category) {
        observed = indexOfCategory(category);
    }

    public void setUnobserved() {
        observed = -1;
    }

    public boolean isObserved() {
        return observed >= 0;
    }

    public CategoricalProbability getProbability() {
        return probability;
    }

    public void setProbability(CategoricalProbability probability) {
        this.probability = probability;
    }

    @Override
    public String toString() {
        return name;
    }
}
