package com.cytenor.pinlock;

public final class R {
    public static final class anim {
        /**  
             <p>Type: int</p>
             @hide
         */
        public static final int cycle_5=0x7f04000a;
        /**  no animation 
             <p>Type: int</p>
             @hide
         */
        public static final int do_nothing=0x7f040011;
        /**  shake animation 
             <p>Type: int</p>
             @hide
         */
        public static final int shake=0x7f040012;
        /**  slide up animation 
             <p>Type: int</p>
             @hide
         */
        public static final int slide_up=0x7f040013;
    }
    public static final class color {
        /**  gray 
             <p>Type: int</p>
             @hide
         */
        public static final int gray=0x7f0d0037;
        /**  very light gray
             <p>Type: int</p>
             @hide
         */
        public static final int light_gray=0x7f0d003a;
        /**  Color used for listitem background When selected 
             <p>Type: int</p>
             @hide
         */
        public static final int list_row_selected=0x7f0d003b;
    }
    public static final class drawable {
        /**  background for button on passcode kepad 
             <p>Type: int</p>
         */
        public static final int passcode_keyboard_button=0x7f0200a9;
    }
    public static final class id {
        /**  AppUnlock LinearLayout 
             <p>Type: int</p>
             @hide
         */
        public static final int AppUnlockLinearLayout1=0x7f0e00de;
        /**  passcode keypad button 0
             <p>Type: TextView</p>
             @hide
         */
        public static final int button0=0x7f0e00f1;
        /**  passcode keypad button 1
             <p>Type: TextView</p>
             @hide
         */
        public static final int button1=0x7f0e00e7;
        /**  passcode keypad button 2
             <p>Type: TextView</p>
             @hide
         */
        public static final int button2=0x7f0e00e8;
        /**  passcode keypad button 3
             <p>Type: TextView</p>
             @hide
         */
        public static final int button3=0x7f0e00e9;
        /**  passcode keypad button 4
             <p>Type: TextView</p>
             @hide
         */
        public static final int button4=0x7f0e00ea;
        /**  passcode keypad button 5
             <p>Type: TextView</p>
             @hide
         */
        public static final int button5=0x7f0e00eb;
        /**  passcode keypad button 6
             <p>Type: TextView</p>
             @hide
         */
        public static final int button6=0x7f0e00ec;
        /**  passcode keypad button 7
             <p>Type: TextView</p>
             @hide
         */
        public static final int button7=0x7f0e00ed;
        /**  passcode keypad button 8
             <p>Type: TextView</p>
             @hide
         */
        public static final int button8=0x7f0e00ee;
        /**  passcode keypad button 9
             <p>Type: TextView</p>
             @hide
         */
        public static final int button9=0x7f0e00ef;
        /**  passcode keypad button backspace
             <p>Type: TextView</p>
             @hide
         */
        public static final int button_erase=0x7f0e00f2;
        /** 
 empty placeholder on the passcode keyboard
             <p>Type: View</p>
             @hide
         */
        public static final int button_none=0x7f0e00f0;
        /**  Passcode Input Items 
             <p>Type: TextView</p>
             @hide
         */
        public static final int pin_code_row=0x7f0e00e0;
        /**  first passcode number entered
             <p>Type: TextView</p>
             @hide
         */
        public static final int pincode_1=0x7f0e00e1;
        /**  second passcode number entered
             <p>Type: TextView</p>
             @hide
         */
        public static final int pincode_2=0x7f0e00e2;
        /**  third passcode entered
             <p>Type: TextView</p>
             @hide
         */
        public static final int pincode_3=0x7f0e00e3;
        /**  fourth passcode number entered
             <p>Type: TextView</p>
             @hide
         */
        public static final int pincode_4=0x7f0e00e4;
        /**  reset password 
             <p>Type: TextView</p>
             @hide
         */
        public static final int resetPassword=0x7f0e00e5;
        /**  table for passcode keypad 
             <p>Type: TableLayout</p>
             @hide
         */
        public static final int tableLayout1=0x7f0e00e6;
        /**  device locked message 
             <p>Type: TextView</p>
             @hide
         */
        public static final int top_message=0x7f0e00df;
    }
    public static final class layout {
        /**  LAYOUT FILES 
             <p>Type: int</p>
         */
        public static final int app_passcode_keyboard=0x7f030031;
    }
    public static final class string {
        /**  title for change Passcode action 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_change_passcode=0x7f08007f;
        /**  message for entering new Passcode 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_enter_new_passcode=0x7f080080;
        /**  message for entering old Passcode 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_enter_old_passcode=0x7f080081;
        /**  message for enter passcode 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_enter_passcode=0x7f080082;
        /**  manage Passcode preference 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_manage=0x7f080083;
        /**  title for passcode preference 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_preference_title=0x7f080084;
        /**  message enter passcode again 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_re_enter_passcode=0x7f080085;
        /**  set Passcode preference 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_set=0x7f080086;
        /**  message set a new passcode 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_set_passcode=0x7f080087;
        /**  turn off Passcode preference 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_turn_off=0x7f080088;
        /**  turn on Passcode preference 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_turn_on=0x7f080089;
        /**  message for wrong passcode 
             <p>Type: int</p>
             @hide
         */
        public static final int passcode_wrong_passcode=0x7f08008a;
    }
    public static final class style {
        /**  Passcode Input Items style 
             <p>Type: int</p>
             @hide
         */
        public static final int PasscodeInputItemStyle=0x7f0a00d8;
        /**  passcode keypad buttons background style 
             <p>Type: int</p>
             @hide
         */
        public static final int PasscodeKeyboardButtonStyle=0x7f0a00d9;
    }
    public static final class xml {
        /**  passlock Preference 
             <p>Type: int</p>
         */
        public static final int passlock_preferences=0x7f060000;
    }
}
