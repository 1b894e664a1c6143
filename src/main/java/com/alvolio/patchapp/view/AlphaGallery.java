/*
 * Horizontal letter picker: a Gallery over a fixed list of "#" followed by A–Z that highlights the
 * chosen letter and passes user selections on to an optional second listener. The internal
 * listener recolors the previously highlighted view and the new one. It then calls the alternate
 * listener, unless setSelectedLetter has set skipAlt, so a programmatic jump is not reported back.
 * The adapter also paints the selected position whenever a view is built, so the highlight
 * survives relayout.
 */
package com.alvolio.patchapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.alvolio.patchapp.R;

public class AlphaGallery extends Gallery{
    /**
     * Set just before a programmatic setSelection; the next selection callback resets it to false
     * instead of notifying altOnItemSelectedListener.
     */
    private boolean skipAlt = false;
    protected static final int NORMAL_FONT_SIZE = 24;
    final String[] strings = {"#","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    private OnItemSelectedListener altOnItemSelectedListener;
    private TextView prevView;
    private int mainColor, selectedColor;
    public AlphaGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainColor = context.getResources().getColor(R.color.alphaUnselected);
        selectedColor = context.getResources().getColor(R.color.alphaSelected);
        setAdapter(new AlphabetAdapter(context, R.layout.alphabet_item,strings));
        setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if (view !=null){
                    TextView sel = (TextView) view;
                    // prevView remembers the last highlighted TextView, so only one letter shows
                    // selectedColor at a time.
                    if(prevView !=null){
                        prevView.setTextColor(mainColor);
                    }
                    prevView = sel;
                    sel.setTextColor(selectedColor);
                    if (altOnItemSelectedListener != null && !skipAlt){
                        altOnItemSelectedListener.onItemSelected(parent, view, position, id);
                    } else {
                        skipAlt = false;
                    }
                    AlphaGallery.this.forceLayout();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public OnItemSelectedListener getAltOnItemSelectedListener() {
        return altOnItemSelectedListener;
    }

    public void setAltOnItemSelectedListener(
            OnItemSelectedListener altOnItemSelectedListener) {
        this.altOnItemSelectedListener = altOnItemSelectedListener;
    }

    /**
     * Maps a one-character string to its gallery position: lowercase is upper-cased and ASCII
     * digits map to "#". For "c" the loop stops at index 3, and for "5" it stops at 0. A character
     * not in the list runs the count up to strings.length and returns, as does the position
     * already selected, so no callback fires.
     */
    public void setSelectedLetter(String letter){
        if (letter == null || letter.length()!=1){
            return;
        }
        letter = letter.toUpperCase();
        byte firstByte = letter.getBytes()[0];
        int position = 0;
        if (firstByte>=48 && firstByte<=57){// if digit
            letter = "#";
        }
        for(String s : strings){
            if (s.equals(letter))
                break;
            else
                position ++;
        }
        if (position == strings.length || position == getSelectedItemPosition())
            return;
        skipAlt = true;
        setSelection(position);
    }

    public class AlphabetAdapter extends ArrayAdapter<String>{

        public AlphabetAdapter(Context context, int resource,
                String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Read before the view is built so the row being created can be colored as selected
            // during layout, before any selection callback runs.
            int selPosition = AlphaGallery.this.getSelectedItemPosition();
            View ret = super.getView(position, convertView, parent);
            if (position == selPosition){
                TextView first = (TextView) ret;
                first.setTextColor(selectedColor);
            }
            return ret;
        }
    }
}
