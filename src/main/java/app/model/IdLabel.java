package app.model;

/**
 * Pairs an int id with display text; toString returns that text, so views that render items
 * through toString show the label.
 */
public class IdLabel {
    private int id;
    private String label;

    public IdLabel(int id, String text) {
        setId(id);
        label = text;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return label;
    }
}
