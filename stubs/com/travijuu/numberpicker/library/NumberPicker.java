// Stand-in for the NumberPicker library's view, which no registry here serves: a minus button,
// the value (editable) and a plus button; the value stays within min and max in steps of the unit.
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Interface.ValueChangedListener;

public class NumberPicker extends LinearLayout {
    private int min = 0;
    private int max = 999999;
    private int unit = 1;
    private int value = 1;
    private ValueChangedListener valueChangedListener;
    private final EditText display;

    /**
     * The attrs go only to LinearLayout, whereas the library's view reads its own min, max, value
     * and unit attributes from them; here the field defaults hold until the setters are called.
     */
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button decrement = new Button(context);
        decrement.setText("-");
        display = new EditText(context);
        display.setInputType(InputType.TYPE_CLASS_NUMBER);
        display.setEms(2);
        display.setGravity(Gravity.CENTER);
        Button increment = new Button(context);
        increment.setText("+");
        addView(decrement);
        addView(display);
        addView(increment);
        decrement.setOnClickListener(v -> change(value - unit, ActionEnum.DECREMENT));
        increment.setOnClickListener(v -> change(value + unit, ActionEnum.INCREMENT));
        display.setOnEditorActionListener((v, actionId, event) -> {
            String text = display.getText().toString();
            change(text.isEmpty() ? value : Integer.parseInt(text), ActionEnum.MANUAL);
            return false;
        });
        refresh();
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        refresh();
    }

    public void setValueChangedListener(ValueChangedListener listener) {
        valueChangedListener = listener;
    }

    private void change(int newValue, ActionEnum action) {
        int old = value;
        setValue(newValue);
        if (value != old && valueChangedListener != null) {
            valueChangedListener.valueChanged(value, action);
        }
    }

    private void refresh() {
        display.setText(String.valueOf(value));
    }
}
