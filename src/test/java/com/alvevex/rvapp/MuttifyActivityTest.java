/*
 * Robolectric tests open MuttifyActivity on a generated 400 by 200 PNG and drive its
 * FaceSelectorView with synthetic touch events. They read the view's fields mainPicture,
 * mainPictureArea, selectableFaces, activeFace and facesInPicture to check how faces are picked
 * from the top strip, dragged, resized with two fingers, fixed into the picture or dropped, and
 * saved. Touch positions are multiples of cell, a third of the view width. The first and second
 * strip cells centre at x = cell / 2 and cell * 3 / 2, and the picture starts at y = cell.
 */
package com.alvevex.rvapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MuttifyActivityTest {
    private MuttifyActivity activity;
    private FaceSelectorView view;
    // Side of a strip cell, and so the top of the picture area
    private int cell;

    @Before
    public void setUp() throws IOException {
        // The photo is written to the cache dir as a real file, because the activity decodes it
        // from the path in the intent.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MuttifyActivity.class)
                .putExtra(Constants.Extra.PHOTO_PATH, photo.getAbsolutePath());
        activity = Robolectric.buildActivity(MuttifyActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.face_selector_view);
        // Draws the view once at its laid-out size before any touch, so the tests act on the view
        // as it stands after a frame.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // For example, a view 300 wide gives cell 100: the strip spans y 0 to 100 and the picture
        // starts at y 100.
        cell = view.getWidth() / 3;
    }

    @Test
    public void opensPhotoAsSquareMainPicture() {
        // The 400 by 200 photo is expected as a 1000 by 1000 main picture.
        assertEquals(1000, view.mainPicture.getWidth());
        assertEquals(1000, view.mainPicture.getHeight());
        // The picture area is a square as wide as the view, directly below the strip.
        assertEquals(new Rect(0, cell, view.getWidth(), cell + view.getWidth()), view.mainPictureArea);
    }

    @Test
    public void faceDraggedIntoPictureStaysAndIsFixedWhenAnotherIsPicked() {
        Rect placed = placeFirstFace();

        // The touch at the centre of the second strip cell makes that face active; the face that
        // was active is moved into facesInPicture with its rect unchanged.
        touch(MotionEvent.ACTION_DOWN, cell * 3 / 2, cell / 2);
        assertSame(view.selectableFaces.get(1).bitmap, view.activeFace.bitmap);
        assertEquals(1, view.facesInPicture.size());
        assertSame(view.selectableFaces.get(0).bitmap, view.facesInPicture.get(0).bitmap);
        assertEquals(placed, view.facesInPicture.get(0).calculateRect());

        // No corner inside the picture: dropped on release
        touch(MotionEvent.ACTION_MOVE, cell * 3 / 2, 0);
        touch(MotionEvent.ACTION_UP, cell * 3 / 2, 0);
        assertNull(view.activeFace);
        assertEquals(1, view.facesInPicture.size());
    }

    @Test
    public void twoFingersResizeActiveFaceAroundItsCentre() {
        Rect before = placeFirstFace();

        // The pointer index shifted into the action marks the second finger (index 1) going down,
        // with the fingers 100 px apart.
        multiTouch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        // Fingers 90 px further apart: each side grows by 90 / 1.8 = 50
        multiTouch(MotionEvent.ACTION_MOVE, 190);
        Rect after = view.activeFace.calculateRect();
        assertEquals(before.width() + 50, after.width());
        assertEquals(before.height() + 50, after.height());
        assertEquals(before.centerX(), after.centerX());
        assertEquals(before.centerY(), after.centerY());
    }

    @Test
    public void grabbingPlacedFaceMakesItActiveAndDragsIt() {
        Rect placed = placeFirstFace();
        // Picking the second face fixes the first; the second is dropped outside the picture
        touch(MotionEvent.ACTION_DOWN, cell * 3 / 2, cell / 2);
        touch(MotionEvent.ACTION_MOVE, cell * 3 / 2, 0);
        touch(MotionEvent.ACTION_UP, cell * 3 / 2, 0);

        // Touching inside a placed face takes it back out of facesInPicture and makes it the
        // active face.
        touch(MotionEvent.ACTION_DOWN, placed.centerX(), placed.centerY());
        assertTrue(view.facesInPicture.isEmpty());
        assertSame(view.selectableFaces.get(0).bitmap, view.activeFace.bitmap);
        touch(MotionEvent.ACTION_MOVE, placed.centerX() + 20, placed.centerY() + 30);
        Rect moved = new Rect(placed);
        moved.offset(20, 30);
        // The face keeps its size while dragged and moves by exactly the finger's 20, 30 offset.
        assertEquals(moved, view.activeFace.calculateRect());
    }

    @Test
    public void saveWritesPictureWithFacesAsNewJpeg() {
        placeFirstFace();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Saving first fixes the active face into the picture, so it is included in the exported
        // bitmap.
        activity.findViewById(R.id.btn_save).performClick();

        assertNull(view.activeFace);
        assertEquals(1, view.facesInPicture.size());
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IMG_.*\\.jpg"));
        Bitmap written = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        // The saved JPEG has the main picture's 1000 by 1000 size, not the view's size.
        assertEquals(1000, written.getWidth());
        assertEquals(1000, written.getHeight());
        assertEquals(activity.getString(R.string.picture_saved, saved[0].getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faceReleasedBeforeAnyPictureIsDropped() {
        // Reassigning the field makes touch() dispatch to this new view, which has no main picture
        // set.
        view = new FaceSelectorView(activity);
        // With a width of 300, cell is 100, so (50, 50) is the centre of the first strip cell.
        view.layout(0, 0, 300, 400);
        view.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));

        touch(MotionEvent.ACTION_DOWN, 50, 50);
        assertNotNull(view.activeFace);
        touch(MotionEvent.ACTION_UP, 50, 200);
        // With no picture to drop into, releasing the face discards it.
        assertNull(view.activeFace);
    }

    /**
     * Drags the first face from the strip into the picture, and returns where it lies.
     */
    private Rect placeFirstFace() {
        // For example, with cell 100 the finger goes down at (50, 50) and is released at (50,
        // 200). The face then lies as the cell-sized square (0, 150, 100, 250), centred on the
        // release point and inside the picture.
        touch(MotionEvent.ACTION_DOWN, cell / 2, cell / 2);
        touch(MotionEvent.ACTION_MOVE, cell / 2, cell * 2);
        touch(MotionEvent.ACTION_UP, cell / 2, cell * 2);
        assertNotNull(view.activeFace);
        Rect placed = view.activeFace.calculateRect();
        assertEquals(new Rect(0, cell * 3 / 2, cell, cell * 5 / 2), placed);
        return placed;
    }

    private void touch(int action, int x, int y) {
        // The event has zero down and event times and no meta state; only the action and position
        // matter to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Two fingers on the same vertical line, distance apart.
     */
    private void multiTouch(int action, int distance) {
        PointerProperties[] properties = new PointerProperties[2];
        PointerCoords[] coords = new PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            // Both fingers share x = 100, so the distance between them is just the y gap.
            coords[i].x = 100;
            coords[i].y = 200 + i * distance;
        }
        // The pointer count of 2 must match the lengths of both arrays. The x and y precision of 1
        // keep the coordinates unscaled.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
