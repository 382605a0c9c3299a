/*
 * Stand-in for the TitleBar class bundled in vworkflows-fx 0.2.4.3 (jfxtras window skin): the bundled one calls
 * com.sun.javafx.tk.FontLoader.computeStringWidth, which JavaFX 21 no longer has. Written from what
 * DefaultWindowSkin calls on it; target/classes comes before the jar on the class path, so this one is used.
 */
package jfxtras.internal.scene.control.skin.window;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import jfxtras.scene.control.window.Window;

class TitleBar extends HBox {

    public static final String DEFAULT_STYLE_CLASS = "window-titlebar";

    private static final double ICON_SPACING = 3;

    private final HBox leftIconPane = new HBox(ICON_SPACING);
    private final HBox rightIconPane = new HBox(ICON_SPACING);
    private final Text label = new Text();
    final Window control;

    public TitleBar(Window control) {
        this.control = control;
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        setSpacing(ICON_SPACING);
        setAlignment(Pos.CENTER);
        leftIconPane.setAlignment(Pos.CENTER_LEFT);
        rightIconPane.setAlignment(Pos.CENTER_RIGHT);
        getChildren().addAll(leftIconPane, label, rightIconPane);
    }

    public void setTitle(String title) {
        label.setText(title);
    }

    public String getTitle() {
        return label.getText();
    }

    public void addLeftIcon(Node n) {
        leftIconPane.getChildren().add(n);
    }

    public void addRightIcon(Node n) {
        rightIconPane.getChildren().add(n);
    }

    public void removeLeftIcon(Node n) {
        leftIconPane.getChildren().remove(n);
    }

    public void removeRightIcon(Node n) {
        rightIconPane.getChildren().remove(n);
    }

    public final Text getLabel() {
        return label;
    }

    /**
     * The title's width is read from the Text node's layout bounds, which are measured with the
     * label's current font, whereas the bundled class calls FontLoader.computeStringWidth for this
     * value.
     */
    private double labelWidth() {
        return label.getLayoutBounds().getWidth();
    }

    @Override
    public double computeMinWidth(double h) {
        return snappedLeftInset() + snappedRightInset() + leftIconPane.prefWidth(h) + rightIconPane.prefWidth(h)
                + labelWidth() + 4 * ICON_SPACING;
    }

    @Override
    protected double computePrefWidth(double h) {
        return computeMinWidth(h);
    }

    @Override
    protected void layoutChildren() {
        double top = snappedTopInset();
        double height = getHeight() - top - snappedBottomInset();
        double left = snappedLeftInset();
        double right = getWidth() - snappedRightInset();
        double leftWidth = leftIconPane.prefWidth(height);
        double rightWidth = rightIconPane.prefWidth(height);
        leftIconPane.resizeRelocate(left, top, leftWidth, height);
        rightIconPane.resizeRelocate(right - rightWidth, top, rightWidth, height);
        double labelHeight = label.getLayoutBounds().getHeight();
        double x = Math.max(left + leftWidth + ICON_SPACING, (getWidth() - labelWidth()) / 2);
        label.relocate(x, top + (height - labelHeight) / 2);
    }
}
