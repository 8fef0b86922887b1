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

/**
 * Second tab. Each field copies its value into the view with the matching id ending in 1, as
 * TabFragment1 does the other way.
 */
public class TabFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment_2, container, false);

        copyText(view.findViewById(R.id.zone2), R.id.zone1);
        copyText(view.findViewById(R.id.plate2), R.id.plate1);
        copyText(view.findViewById(R.id.nickName2), R.id.nickName1);

        // Spinner Listener
        Spinner code2 = view.findViewById(R.id.code2);
        code2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting only on a difference stops the two spinners from copying back and forth.
                Spinner code1 = getActivity().findViewById(R.id.code1);
                if (code1.getSelectedItemPosition() != position) {
                    code1.setSelection(position);
                }
                ((MainActivity) getActivity()).changeColor(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    // Copies the text of one field into the other form's field with the given id
    private void copyText(EditText field, final int otherId) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText other = getActivity().findViewById(otherId);
                if (other != null && other.getText().toString().compareTo(s.toString()) != 0) {
                    other.setText(s);
                }
            }
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
