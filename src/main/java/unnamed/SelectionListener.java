/*
 * Callback that receives a selection's type, value, request and extra data.
 */
package unnamed;

public interface SelectionListener {
    void onSelect(int type, int value, ImageRequest request, Object data);
}
