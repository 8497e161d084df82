// Stand-in for the NumberPicker library's ActionEnum, which no registry here serves:
// how a value change came about.
package com.travijuu.numberpicker.library.Enums;

public enum ActionEnum {
    INCREMENT, DECREMENT, MANUAL
}
