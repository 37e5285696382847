/*
 * Applies a size from a resize callback: it resizes the session image, rebuilds the canvas layout
 * and commits the session.
 */
package unnamed;

import com.ixrerel.picsayfree.Editor;

public class EditorSizeListener implements ResizeCallback {

  final Editor editor;

  public EditorSizeListener(Editor editor) {
    this.editor = editor;
  }

  @Override
  public void onResize(int w, int h, int id) {
    // Sizes of 10 or less, or equal to the current image, are ignored.
    if (w <= 10 || h <= 10) {
      return;
    }
    if (w == editor.imageWidth && h == editor.imageHeight) {
      return;
    }
    ImageSession.resizeImage(w, h);

    EditorCanvas canvas = editor.canvas;
    int selectedIndex = canvas.selectedIndex;
    // The selected index is kept across reset2.
    canvas.reset2();
    canvas.selectedIndex = selectedIndex;
    w = canvas.getWidth();
    h = canvas.getHeight();
    canvas.onSizeChanged(w, h, w, h);

    ImageSession.commitSession(true);
    canvas.invalidate(); // refresh the panel.
  }
}
