package app.catalog;

/**
 * Receives the two soft-key labels that CatalogFrame.handleKey chooses; null hides a label.
 */
public interface CommandBar {
    void setMessage(String left, String right);
}
