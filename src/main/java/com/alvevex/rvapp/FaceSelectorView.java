/*
 * Custom view for placing face stickers on a photo: a row of selectable faces across the top, a
 * square photo area below it, and touch handling to drag, pinch-resize and drop faces.
 * setMainPicture letterboxes any bitmap into a 1000x1000 square, and onDraw lays out the selector
 * row and photo area from the view width before drawing the photo, the placed faces and the face
 * being edited. A touch creates or picks up an ActiveFace, which is moved and resized until
 * another face is picked or the picture is exported; it is then committed into facesInPicture only
 * if it overlaps the photo area. exportBitmap renders the photo and placed faces at 1000x1000,
 * converting view coordinates by the ratio of 1000 to the view width. Layout rectangles are
 * computed in onDraw, so touches and export depend on a draw having happened.
 */
package com.alvevex.rvapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class FaceSelectorView extends View {
    /**
     * Side length in pixels of the square working and exported picture; both scaleMainPicture and
     * exportBitmap create bitmaps of this size.
     */
    private static final int PIC_SIDE = 1000;

    /**
     * Already letterboxed to a PIC_SIDE square by scaleMainPicture, so it can be stretched onto
     * the square mainPictureArea without distortion.
     */
    Bitmap mainPicture;
    Rect mainPictureArea;

    /**
     * One entry per selector slot; onDraw splits the view width evenly across this list, so its
     * size sets the slot width.
     */
    ArrayList<SelectableFace> selectableFaces = new ArrayList<SelectableFace>();
    /**
     * Faces already dropped onto the photo, in view coordinates; later entries draw on top and win
     * touch hit tests.
     */
    ArrayList<FaceInPicture> facesInPicture = new ArrayList<FaceInPicture>();

    /**
     * The face currently being dragged or resized, or null; it stays out of facesInPicture until
     * addActiveFaceToFacesArray commits it.
     */
    ActiveFace activeFace;


    public FaceSelectorView(Context context) {
        super(context);
        init();
    }

    public FaceSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaceSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FaceSelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Fixed set of three faces; every constructor calls this, so the selector is filled however
     * the view is created.
     */
    private void init() {
        selectableFaces.add(new SelectableFace(R.drawable.face_01));
        selectableFaces.add(new SelectableFace(R.drawable.face_02));
        selectableFaces.add(new SelectableFace(R.drawable.face_03));
    }


    /**
     * A redraw is requested because the view keeps only the scaled copy.
     */
    public void setMainPicture(Bitmap bitmap) {
        scaleMainPicture(bitmap);
        invalidate();
    }


    /**
     * Fits the bitmap into a black PIC_SIDE square keeping its aspect ratio: the longer side is
     * scaled to 1000 and the shorter side is centred between equal bars. For 2000x1000 the ratio
     * is 0.5, the scaled height 500 and the offset (1000 - 500) / 2 = 250, so it lands in (0, 250,
     * 1000, 750); a square or portrait image takes the else branch.
     */
    private void scaleMainPicture(Bitmap unscaledMainPicture) {
        mainPicture = Bitmap.createBitmap(PIC_SIDE, PIC_SIDE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mainPicture);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        // The black fill supplies the letterbox bars, since the scaled picture leaves part of the
        // square uncovered.
        canvas.drawRect(getRectFromBitmap(mainPicture), backgroundPaint);

        if (unscaledMainPicture.getWidth() > unscaledMainPicture.getHeight()) {

            float ratio = (float) PIC_SIDE / unscaledMainPicture.getWidth();
            int offset = (PIC_SIDE - Math.round(unscaledMainPicture.getHeight() * ratio)) / 2;
            canvas.drawBitmap(unscaledMainPicture, getRectFromBitmap(unscaledMainPicture), new Rect(0, offset, PIC_SIDE, PIC_SIDE - offset), new Paint());

        } else {

            float ratio = (float) PIC_SIDE / unscaledMainPicture.getHeight();
            int offset = (PIC_SIDE - Math.round(unscaledMainPicture.getWidth() * ratio)) / 2;
            canvas.drawBitmap(unscaledMainPicture, getRectFromBitmap(unscaledMainPicture), new Rect(offset, 0, PIC_SIDE - offset, PIC_SIDE), new Paint());

        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The selector row spans the full width and a third of it in height, matching the square
        // slots of three faces; for a 900 px wide view it is (0, 0, 900, 300), and the photo area
        // below is (0, 300, 900, 1200).
        Rect faceSelectorArea = new Rect(0, 0, getWidth(), getWidth() / 3);

        // main picture
        if (mainPicture != null) {
            // Only assigned here, and only once a picture is set. Until then
            // isActiveFaceInMainPictureArea finds no overlap, and exportBitmap needs a draw with
            // a picture.
            mainPictureArea = new Rect(0, faceSelectorArea.bottom, getWidth(), faceSelectorArea.bottom + getWidth());
            canvas.drawBitmap(mainPicture, getRectFromBitmap(mainPicture), mainPictureArea, new Paint());
        }

        // face selector
        int faceControllerAreaWidth = getWidth() / selectableFaces.size();
        for (int i = 0; i < selectableFaces.size(); i++) {
            // Slot rectangles are recomputed on every draw from the current width, and touch
            // handling reads them, so a touch before the first draw sees empty (0, 0, 0, 0) areas
            // that contain no point.
            selectableFaces.get(i).area = new Rect(
                    i * faceControllerAreaWidth,
                    0,
                    (i + 1) * faceControllerAreaWidth,
                    faceControllerAreaWidth
            );
        }

        for (SelectableFace selectableFace : selectableFaces) {
            canvas.drawBitmap(selectableFace.bitmap, getRectFromBitmap(selectableFace.bitmap), selectableFace.area, null);
        }

        // faces on pictures
        for (FaceInPicture faceInPicture : facesInPicture) {
            // Placed faces are drawn in list order, so faces added later overlap earlier ones.
            canvas.drawBitmap(faceInPicture.bitmap, getRectFromBitmap(faceInPicture.bitmap), faceInPicture.calculateRect(), new Paint());
        }

        // active face
        if (activeFace != null) {

            // A white dashed border shows while any corner overlaps the photo area and a red one
            // otherwise, marking a face that ACTION_UP will discard.
            if (isActiveFaceInMainPictureArea()) {
                Paint activeFaceBorderPaint = new Paint();
                activeFaceBorderPaint.setStyle(Paint.Style.STROKE);
                // Stroke, dash and corner sizes scale with the width using integer division; at
                // 1000 px the stroke is 5, dashes are 40 on and 20 off, and the corner radius is
                // 33.
                activeFaceBorderPaint.setStrokeWidth(getWidth() / 200);
                activeFaceBorderPaint.setColor(Color.WHITE);


                float spacersLength = getWidth() / 50;
                activeFaceBorderPaint.setPathEffect(new DashPathEffect(new float[]{2 * spacersLength, spacersLength}, 0));

                canvas.drawRoundRect(new RectF(activeFace.calculateRect()), getWidth() / 30, getWidth() / 30, activeFaceBorderPaint);
            } else {
                Paint activeFaceBorderPaint = new Paint();
                activeFaceBorderPaint.setStyle(Paint.Style.STROKE);
                activeFaceBorderPaint.setStrokeWidth(getWidth() / 200);
                activeFaceBorderPaint.setColor(Color.RED);


                float spacersLength = getWidth() / 50;
                activeFaceBorderPaint.setPathEffect(new DashPathEffect(new float[]{2 * spacersLength, spacersLength}, 0));

                canvas.drawRoundRect(new RectF(activeFace.calculateRect()), getWidth() / 30, getWidth() / 30, activeFaceBorderPaint);
            }

            // The bitmap is drawn after the border, so it covers the inner half of the stroke.
            canvas.drawBitmap(activeFace.bitmap, getRectFromBitmap(activeFace.bitmap), activeFace.calculateRect(), new Paint());
        }
    }


    @NonNull
    private Rect getRectFromBitmap(Bitmap bitmap) {
        // Full-bitmap source rectangle, used with drawBitmap to stretch a bitmap into any
        // destination rectangle.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are in view pixels, the same space as the face and area rectangles.
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean pickedMovedFace = false;

            // pick moved face
            FaceInPicture faceToMove = null;
            // There is no break, so the last matching entry wins, which is the face drawn topmost.
            for (FaceInPicture faceInPicture : facesInPicture) {
                if (faceInPicture.calculateRect().contains(x, y)) {
                    faceToMove = faceInPicture;
                    pickedMovedFace = true;
                }
            }

            if (faceToMove != null) {
                // Commits or drops the previous active face before the picked one takes its place,
                // and leaves activeFace null.
                addActiveFaceToFacesArray();

                // move this face
                facesInPicture.remove(faceToMove);
                // The picked face has just been removed from facesInPicture, so it exists only as
                // the active face until it is committed again.
                activeFace = new ActiveFace();
                // Grab offset inside the face, so the face keeps its place under the finger
                // instead of snapping its corner to it; a face at (100, 400) touched at (130, 420)
                // gets the offset (30, 20).
                activeFace.dragPositionX = x - faceToMove.topLeftX;
                activeFace.dragPositionY = y - faceToMove.topLeftY;
                activeFace.currentX = x;
                activeFace.currentY = y;
                activeFace.bitmap = faceToMove.bitmap;
                activeFace.width = faceToMove.width;
                activeFace.height = faceToMove.height;
            }


            // pick moved active face
            else if (activeFace != null) {
                // Touching the current active face again re-enables moving after fingers were
                // lifted, and resets the grab offset to the new touch point.
                if (activeFace.calculateRect().contains(x, y)) {
                    activeFace.disableMove = false;

                    Rect activeFaceRect = activeFace.calculateRect();
                    activeFace.dragPositionX = x - activeFaceRect.left;
                    activeFace.dragPositionY = y - activeFaceRect.top;
                    activeFace.currentX = x;
                    activeFace.currentY = y;
                }
            }


            // pick new active face
            if (!pickedMovedFace) {
                // Runs whenever no placed face was hit, even if the active face was touched; a
                // slot hit commits the current active face and starts a new one anchored to the
                // touch.
                for (SelectableFace face : selectableFaces) {
                    if (face.area.contains(x, y)) {
                        addActiveFaceToFacesArray();

                        activeFace = new ActiveFace();
                        activeFace.dragPositionX = x - face.area.left;
                        activeFace.dragPositionY = y - face.area.top;
                        activeFace.currentX = x;
                        activeFace.currentY = y;
                        activeFace.bitmap = face.bitmap;
                        // The initial size equals the slot, a third of the view width, so the face
                        // keeps the size it showed in the selector.
                        activeFace.width = face.area.width();
                        activeFace.height = face.area.height();
                    }
                }
            }
        }


        // move active face
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Two pointers resize and one pointer drags; any other pointer count is ignored.
            if (event.getPointerCount() == 2) {
                if (activeFace != null) {
                    try {
                        float distance = calculateMotionEventPointerDistance(event);
                        activeFace.onPinch(distance);
                    } catch (Exception e) {
                    }
                }
            } else if (event.getPointerCount() == 1) {
                if (activeFace != null) {
                    // disableMove stays true after a finger lifts, so the face neither jumps to
                    // the remaining finger after a pinch nor follows a later drag until it is
                    // touched again.
                    if (!activeFace.disableMove) {
                        activeFace.currentX = x;
                        activeFace.currentY = y;
                    }
                }
            }
        }


        // finish moving active face
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (activeFace != null) {
                // Lifting the last finger freezes the face until a new touch lands on it.
                activeFace.disableMove = true;
            }

            if (activeFace != null) {
                // A face with no corner in the photo area is discarded rather than kept as active.
                if (!isActiveFaceInMainPictureArea()) {
                    activeFace = null;
                }
            }


        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // Pointer events carry the pointer index in the upper bits of the action, hence the
            // masked comparison here. Recording the starting finger distance makes the first
            // onPinch measure change from this point instead of from 0.
            if (event.getPointerCount() == 2) {
                if (activeFace != null) {
                    float distance = calculateMotionEventPointerDistance(event);
                    activeFace.lastPinchDistance = distance;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one finger of a pinch freezes the position, so the face does not jump to
            // wherever the remaining finger is.
            if (activeFace != null) {
                activeFace.disableMove = true;
            }
        }

        // Redraws after every event; returning true claims the gesture, so MOVE and UP events keep
        // arriving.
        invalidate();
        return true;
    }


    // calculates pixel distance between the first two fingers (by pointer index)
    private float calculateMotionEventPointerDistance(MotionEvent event) {
        // Fingers at (10, 10) and (40, 50) give dx 30, dy 40 and a distance of 50; the caller must
        // ensure at least two pointers.
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Commits the active face into facesInPicture at its current top-left and size only if it
     * overlaps the photo area; either way activeFace ends as null.
     */
    private void addActiveFaceToFacesArray() {
        if (activeFace != null) {
            if (isActiveFaceInMainPictureArea()) {
                FaceInPicture faceInPicture = new FaceInPicture();
                faceInPicture.bitmap = activeFace.bitmap;
                faceInPicture.topLeftX = activeFace.topLeftX();
                faceInPicture.topLeftY = activeFace.topLeftY();
                faceInPicture.height = activeFace.height;
                faceInPicture.width = activeFace.width;
                facesInPicture.add(faceInPicture);
            }
        }
        activeFace = null;
    }


    /**
     * True when at least one corner of the active face lies inside the photo area. Rect.contains
     * treats right and bottom as exclusive, so a corner exactly on those edges does not count.
     * This returns false until a picture has been drawn.
     */
    private boolean isActiveFaceInMainPictureArea() {
        if (activeFace != null && mainPictureArea != null) {
            Rect activeFaceRect = activeFace.calculateRect();
            return mainPictureArea.contains(activeFaceRect.left, activeFaceRect.top)
                    || mainPictureArea.contains(activeFaceRect.right, activeFaceRect.top)
                    || mainPictureArea.contains(activeFaceRect.left, activeFaceRect.bottom)
                    || mainPictureArea.contains(activeFaceRect.right, activeFaceRect.bottom);
        }

        return false;
    }


    /**
     * Committing first puts the active face into the export and clears it; invalidate redraws the
     * view without the selection border.
     */
    public Bitmap exportBitmap() {
        addActiveFaceToFacesArray();
        invalidate();

        Bitmap bitmap = Bitmap.createBitmap(PIC_SIDE, PIC_SIDE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // main picture
        canvas.drawBitmap(mainPicture, getRectFromBitmap(mainPicture), getRectFromBitmap(bitmap), new Paint());

        // faces on picture
        float ratio = (float) PIC_SIDE / getWidth();
        // The photo area is as wide as the view and maps onto PIC_SIDE, so positions are taken
        // relative to its top-left and scaled by ratio. For a 500 px wide view the ratio is 2 and
        // the photo top is 166, so a 100 px face at (50, 266) becomes (100, 200, 300, 400). Parts
        // of faces past the edge fall outside the bitmap and are not drawn.
        for (FaceInPicture faceInPicture : facesInPicture) {
            Rect faceRect = faceInPicture.calculateRect();

            int absoluteTopY = Math.round((faceRect.top - mainPictureArea.top) * ratio);
            int absoluteLeftX = Math.round((faceRect.left - mainPictureArea.left) * ratio);
            int absoluteBottomY = absoluteTopY + Math.round(faceRect.height() * ratio);
            int absoluteRightX = absoluteLeftX + Math.round(faceRect.width() * ratio);

            Rect scaledRect = new Rect(absoluteLeftX, absoluteTopY, absoluteRightX, absoluteBottomY);
            canvas.drawBitmap(faceInPicture.bitmap, getRectFromBitmap(faceInPicture.bitmap), scaledRect, new Paint());
        }

        return bitmap;
    }


    /**
     * Inner class, so the constructor can decode from the view's resources; area is filled in by
     * onDraw and stays empty before the first draw.
     */
    public class SelectableFace {
        Bitmap bitmap;
        Rect area = new Rect(0, 0, 0, 0);

        public SelectableFace(int resourceId) {
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        }
    }


    /**
     * A committed face with a fixed top-left and size in view coordinates.
     */
    public class FaceInPicture {
        Bitmap bitmap;
        int topLeftX;
        int topLeftY;
        int width;
        int height;


        public Rect calculateRect() {
            return new Rect(topLeftX, topLeftY, topLeftX + width, topLeftY + height);
        }
    }


    /**
     * Position is kept as the finger point minus the grab offset, so dragging only updates
     * currentX and currentY, and the top-left follows.
     */
    public class ActiveFace {
        Bitmap bitmap;
        int width;
        int height;
        /**
         * Set when fingers lift; while true, a one-finger ACTION_MOVE changes nothing.
         */
        boolean disableMove = false;

        int dragPositionX = 0;
        int dragPositionY = 0;

        int currentX = 0;
        int currentY = 0;

        /**
         * Finger distance at the previous pinch step, set on ACTION_POINTER_DOWN and updated by
         * onPinch.
         */
        float lastPinchDistance = 0;


        public Rect calculateRect() {
            int topLeftX = topLeftX();
            int topLeftY = topLeftY();
            return new Rect(topLeftX, topLeftY, topLeftX + width, topLeftY + height);
        }

        private int topLeftY() {
            return currentY - dragPositionY;
        }

        private int topLeftX() {
            return currentX - dragPositionX;
        }

        /**
         * Grows or shrinks both sides by the change in finger distance divided by 1.8, and shifts
         * the position back by half that change to keep the face roughly centred. Going from 100
         * to 136 px gives a change of 20, so width and height grow by 20 and the top-left moves 10
         * up and left. The compound assignments truncate to int.
         */
        public void onPinch(float pinchDistance) {
            float ZOOM_CORRECTOR = 1.8f;

            float difference = pinchDistance - lastPinchDistance;
            difference = difference / ZOOM_CORRECTOR;

            currentX -= difference / 2;
            currentY -= difference / 2;

            width = Math.round(width + difference);
            height = Math.round(height + difference);

            lastPinchDistance = pinchDistance;
        }
    }

}
