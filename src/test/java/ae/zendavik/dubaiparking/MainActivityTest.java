package ae.zendavik.dubaiparking;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithThreeTabsAndTheSavedForm() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ShjParking", 0).edit()
                .putString("oldPlate", "12345").putString("oldZone", "321B").putInt("oldCode", 3).commit();
        Activity activity = Start.launch();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("12345", ((EditText) activity.findViewById(R.id.plate1)).getText().toString());
        assertEquals("321B", ((EditText) activity.findViewById(R.id.zone2)).getText().toString());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.code2)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabStart).getVisibility());
    }
}
