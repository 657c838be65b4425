/**
 * What ItemMenu calls back while it blocks: onFrame once a frame, onConfirm on a confirm key when a
 * marker is shown (true closes the menu).
 */
public interface MenuListener {
    void onFrame() throws Exception;

    boolean onConfirm();
}
