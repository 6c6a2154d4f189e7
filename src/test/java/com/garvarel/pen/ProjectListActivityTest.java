/*
 * Checks the picture list for a category: the grid of pictures, the side list of categories with
 * their counts, and what a click on a picture does depending on whether its category is owned.
 * Each test starts ProjectListActivity with a category extra and reads the grid and the categories
 * list from it. The second test switches category by clicking the list, then tries to open a
 * picture there.
 */
package com.garvarel.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fingerpen.easter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import units.BitmapLoader;
import units.Host;

public class ProjectListActivityTest extends Host {

    @Test
    public void showsPicturesAndCategoriesAndOpensABoughtPicture() throws Exception {
        ProjectListActivity list = start(ProjectListActivity.class, new Intent(app, ProjectListActivity.class).putExtra("category", "easter"));
        GridView grid = list.findViewById(R.id.grid);
        ListView categories = list.findViewById(R.id.categories);

        assertEquals(3, grid.getAdapter().getCount());
        // Tiles are tagged with the picture name, which later becomes the name extra.
        assertEquals("egg", grid.getChildAt(0).getTag());
        waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.iv1)).getDrawable());
        // The list holds all ten categories, and the easter row sits at position 9.
        assertEquals(10, categories.getAdapter().getCount());
        // getView is called directly, so row 9 can be read whether or not it is laid out on
        // screen.
        View easterRow = categories.getAdapter().getView(9, null, categories);
        TextView easter = easterRow.findViewById(R.id.tv);
        assertEquals("Easter (3)", easter.getText().toString());
        Bitmap green = BitmapLoader.getBitmapFromDrawable(list, R.drawable.category_item_green);
        Bitmap background = ((BitmapDrawable) ((ImageView) easterRow.findViewById(R.id.ivbg)).getDrawable()).getBitmap();
        // One corner pixel matching the green item drawable shows that the easter row, the
        // category opened here, gets the green background.
        assertEquals(green.getPixel(0, 0), background.getPixel(0, 0));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent drawing = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), drawing.getComponent().getClassName());
        assertEquals("easter", drawing.getStringExtra("category"));
        assertEquals("egg", drawing.getStringExtra("name"));
        assertEquals("ProjectListActivity", drawing.getStringExtra("from"));
    }

    @Test
    public void aCategoryNotBoughtLeadsWithTheBuyRowAndAsksTheMarket() throws Exception {
        ProjectListActivity list = start(ProjectListActivity.class, new Intent(app, ProjectListActivity.class).putExtra("category", "easter"));
        GridView grid = list.findViewById(R.id.grid);
        ListView categories = list.findViewById(R.id.categories);

        // Row 1 is a category that is not owned, and clicking it rebuilds the grid for that
        // category.
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        idle(50);
        // Two entries: the buy row first, then the category's one picture.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("buyThisCategory", grid.getChildAt(0).getTag());
        TextView buy = grid.getChildAt(0).findViewById(R.id.buyThisCategory);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Buy this category", buy.getText().toString());
        assertEquals("cat", grid.getChildAt(1).getTag());

        // Clicking a picture of an unowned category goes to the store instead of drawing; the test
        // store's buy fails, so a toast shows and no activity starts.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals(list.getString(R.string.cPURCHASE_FAILED), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
