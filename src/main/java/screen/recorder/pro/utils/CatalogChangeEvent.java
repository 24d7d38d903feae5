/*
 * Carries a string flag that reads as changed only when it equals "true" exactly, case included.
 */
package screen.recorder.pro.utils;

public class CatalogChangeEvent {
    private final String isChange;

    public CatalogChangeEvent(String isChange) {
        this.isChange = isChange;
    }

    public boolean isChange() {
        return isChange.equals("true");
    }
}
