/*
 * Adds an options menu to BaseActivity screens by inflating the menu resource id that each
 * subclass passes to the constructor.
 */
package app.form;

import android.view.Menu;
import android.view.MenuInflater;

abstract public class BaseMenuActivity extends BaseActivity {

    public int menuId;

    public BaseMenuActivity(int activityLayoutId, int menuId) {
        super(activityLayoutId);
        this.menuId = menuId;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Items are added to the framework-supplied menu before the superclass call.
        menuInflater.inflate(menuId, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
