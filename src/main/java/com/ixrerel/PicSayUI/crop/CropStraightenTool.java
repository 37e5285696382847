/*
 * Crop-and-straighten filter tool. When attached, it builds an angle slider running from -10 to
 * 10, an angle label and a square crop view in its panel. Slider drags and releases feed
 * applyAngle, which records the angle in a straighten action on the host's history document.
 * onEnabledChanged copies the filter's crop parameters into the slider, the dimension label and
 * the crop view's shape. onHide turns the image panel's visible zoom region into a crop rect when
 * that region differs from the whole content.
 */
package com.ixrerel.PicSayUI.crop;

import IxraRio.CGPoint;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.view.View;

import app.view.AbsoluteLayout;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Filters.CropParams;
import com.ixrerel.PicSay.Filters.SetStraightenAngleAction;
import com.ixrerel.PicSayUI.AngleLabel;
import com.ixrerel.PicSayUI.PhotoEditController;
import com.ixrerel.PicSayUI.TouchBlockerView;
import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.ValueLabel;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.picsayfree.R;

public class CropStraightenTool extends CropFilter {
    Slider angleSlider;
    CropView cropView;

    /**
     * The one option name returned by getOptionNames.
     */
    final String[] keys = {"angle"};

    @Override
    public int getTitleResId() {
        return R.string.filter_cropandstraighten;
    }

    @Override
    public ViewController createPanel(ProgressActivity activity,
            PicDocument document) {
        // The panel is a new CropTool bound to this tool and the document, cast to
        // CropConstrainController.
        return (CropConstrainController)new CropTool(activity)
            .bind(this, document);
    }

    @Override
    public HistoryDocument createFilterSettings2() {
        // The settings are a new crop filter attached to the viewport of the host panel's image
        // source.
        return new com.ixrerel.PicSay.Filters.CropFilter()
            .attachImage(getHostPanel().getImageSource().getViewport());
    }

    @Override
    public String[] getOptionNames() {
        return keys;
    }

    @Override public Object createProxyEffect(BitmapSprite sprite,
            TimImageProxy args) {
        // Both arguments are ignored, so every proxy effect is the crop icon drawable.
        return super.createIconDrawable(R.raw.crop);
    }

    @Override
    public int collectOptions(int offset, FilterToolBase.LabelValue[] result) {
        // Nothing is written into result, but the offset still advances by one so the single
        // "angle" option keeps its slot: offset 3 returns 4.
        offset++;
        return offset;
    }

    /**
     * The angle comes from the slider in its -10..10 range. confirmChange is false while dragging
     * and true on release.
     */
    public void applyAngle(float angle, boolean confirmChange) {
        CropConstrainController controller = (CropConstrainController)getHost();
        HistoryDocument doc = controller.getContent();

        // Reuse the pending straighten action, or start a new one
        SetStraightenAngleAction rotate;
        // The current item, if there is one, is cast to a straighten action. Only when it is null
        // is the document reset and started with a fresh action, so repeated calls while that item
        // stays current update one action instead of adding more.
        if((rotate = (SetStraightenAngleAction)doc.getCurrentItem()) == null) {
            doc.resetAndStart();

            rotate = new SetStraightenAngleAction();
            doc.addChange(rotate);
        }

        rotate.setAngle(angle);

        controller.setConfirmed(confirmChange);

        // The dimension label is refreshed from the crop rect's right and bottom only on
        // unconfirmed (drag) changes.
        if(confirmChange == false) {
            FloatRect r = ((CropParams)getFilter()).rect;
            cropLabel.setDimensions(r.right, r.bottom);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TouchBlockerView panelContainer = getHostPanel().panelView;

        angleSlider = createSliderAt(0);
        // With a step of 0.1, the range -10..10 gives 201 slider positions.
        angleSlider.setMinimumValue(-10);
        angleSlider.setMaximumValue(10);
        angleSlider.setIncrement(0.1f);

        // The angle is shown in its own label
        AngleLabel angleLabel = new AngleLabel(context);
        ValueLabel link = configureRow(angleLabel, 0);
        // Linking the slider to the label's value keeps the shown angle in step with the slider.
        angleSlider.setValueLink(link);

        angleSlider.setDelegate(new Slider.SliderListener() {
            @Override
            public void onDrag(View v, float value) {
                applyAngle(value, false);
            }

            @Override
            public void onRelease(View v, float value) {
                applyAngle(value, true);
            }
        });

        // The crop view is square, with each side equal to the panel's base height.
        float targetSize = panelContainer.getBaseHeight();
        cropView = new CropView(context);

        AbsoluteLayout.setFrameDp(cropView, 0, 0, targetSize, targetSize);
        placeInRow(cropView, -1).setGravity(1);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        CropParams params;

        params = (CropParams)getFilter();

        FloatRect r = params.rect;
        cropLabel.setDimensions(r.right, r.bottom);
        // The slider starts at the angle already stored in the filter.
        angleSlider.setValue(params.angle);

        float ratioX = 0, ratioY;
        int shape = params.constrain;

        // Check if image is cropped to certain form
        if(shape != 0) {
            float aspectX = params.constrainAspectRatio.x;
            float aspectY = params.constrainAspectRatio.y;

            // Get original image size
            CropConstrainController main =
                ((CropConstrainController)getHost());
            // The scroller's content size is the image size that the constrain ratio is compared
            // against.
            CGSize size = main.getScroller().getContentSize();
            ratioX = size.width;
            ratioY = size.height;

            // Check if crop ratio matches original ratio
            if(aspectX == Math.max(ratioX, ratioY) &&
                aspectY == Math.min(ratioX, ratioY)) {
                // Shape 4 is chosen when the ratio equals the content size taken as
                // larger:smaller, and the content width and height are then passed unchanged. For
                // example, a 1600×1200 image with ratio 1600:1200 gives shape 4 and the values
                // 1600, 1200.
                shape = 4;
            }
            else {
                // Any other ratio is passed through as stored.
                ratioX = aspectX;
                ratioY = aspectY;
            }
        }
        else {
            // With no constraint, shape 0 is shown with both ratios zero.
            ratioY = 0;
        }

        // Display current constrain
        cropView.setShape(shape, ratioX, ratioY);
    }

    @Override
    public void onHide() {
        CropConstrainController controller = (CropConstrainController)getHost();
        Controller.ControllerListener listener = controller.getListener();

        // Extract bounds
        if(listener instanceof PhotoEditController) {
            // Bounds are taken only when the listener is a PhotoEditController; otherwise hiding
            // changes nothing.
            PhotoEditController panel = (PhotoEditController)listener;
            ImageRenderer<?> imagePanel = panel.bottomBar;

            // Calculate crop area
            PanZoomListener zoom = imagePanel.getZoomController();
            CGRect visibleArea = new CGRect(CGPoint.ZERO, zoom
                .getContentSize());
            CGSize size = imagePanel.getSize();

            // The panel's own 0,0,width,height rect is mapped into content coordinates and then
            // clipped to the content's full extent.
            CGRect zoomArea = zoom.toContentRect(0, 0, size.width, size.height);
            CGRect crop = CGRect.intersect(zoomArea, visibleArea);

            // The crop is set only for a non-null intersection smaller than the content. If the
            // view is zoomed to show the left 800 of 1600 content pixels, the crop is 800 wide; if
            // the view shows the whole image, no crop is set.
            if(!CGRect.isNull(crop) && !CGRect.equalTo(crop, visibleArea)) {
                controller.setCropRect(crop);
            }
        }
    }
}
