/*
 * Keeps this tab's inputs mirrored into a second set of fields that live elsewhere in the hosting
 * activity. Each text edit in zone, plate or nick name is copied to the matching "2" field. Each
 * code spinner choice is copied to the second spinner and also passed to the activity to change
 * the colour. The "2" views are looked up through the activity on every change, not held from this
 * fragment's own layout.
 */
package ae.zendavik.dubaiparking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

public class TabFragment1 extends Fragment {

    /**
     * The "1" views come from this fragment's layout, while the "2" fields only hold the result of
     * the latest activity lookup and may be null.
     */
    EditText zone1, plate1, nickName1, zone2, plate2, nickName2;
    Spinner code1, code2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.tab_fragment_1, container, false);

        // Zone Number Listener
        zone1 = view.findViewById(R.id.zone1);
        zone1.addTextChangedListener(new TextWatcher() {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
                // autocomplete the other view if the other view has a value
                zone2 = getActivity().findViewById(R.id.zone2);
                // The lookup gives null when the other view is not in the activity's hierarchy,
                // and then the edit stays only in this field.
                if (zone2!=null){
                    // Writing only when the texts differ skips a needless setText, which would
                    // fire the other field's watchers and could echo the same text back here.
                    if(zone2.getText().toString().compareTo(s.toString()) != 0) {
                        zone2.setText(s);
                    }
                }
            }
            public void  afterTextChanged(Editable s) {
            }
        });

        // Plate Number Listener
        plate1 = view.findViewById(R.id.plate1);
        plate1.addTextChangedListener(new TextWatcher() {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
                // autocomplete the other view if the other view has a value
                plate2 = getActivity().findViewById(R.id.plate2);
                // Same null and equality rule as for the zone field.
                if (plate2!=null){
                    if(plate2.getText().toString().compareTo(s.toString()) != 0) {
                        plate2.setText(s);
                    }
                }
            }
            public void  afterTextChanged(Editable s) {
            }
        });

        // Nick Name Listener
        nickName1 = view.findViewById(R.id.nickName1);
        nickName1.addTextChangedListener(new TextWatcher() {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
                // autocomplete the other view if the other view has a value
                nickName2 = getActivity().findViewById(R.id.nickName2);
                // Same null and equality rule as for the zone field.
                if (nickName2!=null){
                    if(nickName2.getText().toString().compareTo(s.toString()) != 0) {
                        nickName2.setText(s);
                    }
                }
            }
            public void  afterTextChanged(Editable s) {
            }
        });

        // Spinner Listener
        code1 = view.findViewById(R.id.code1);
        code1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // autocomplete the other view
                code2 = getActivity().findViewById(R.id.code2);
                // The index is copied as is, so both spinners need the same entries in the same
                // order.
                code2.setSelection(position);

                // Change the color
                ((MainActivity) getActivity()).changeColor(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }
}
