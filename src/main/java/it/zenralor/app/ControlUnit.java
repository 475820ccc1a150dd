package it.zenralor.app;

import it.zenralor.app.settings.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "CU")
public class ControlUnit {
    public static final int TYPE_WING_GATE = 0;
    public static final int TYPE_SLIDING_GATE = 1;
    @Attribute
    private String name;
    @Attribute
    private int code;
    @Attribute
    private int type;
    @ElementList(name = "states")
    private ArrayList<State> states;
    @ElementList(name = "errors")
    private ArrayList<CuError> errors;

    @Attribute(required = false)
    private int motorTypes;

    @ElementList(name = "motorDeps", required = false)
    private ArrayList<CuMotorDeps> motorDeps;
    @ElementList(name = "motors", required = false)
    private ArrayList<Motor> motors;
    /**
     * Settings of the CU
     */
    @ElementList
    private ArrayList<Setting> menu;

    @SuppressWarnings("unused")
    private ControlUnit() {
    }

    public ControlUnit(String name, int code, int type, ArrayList<State> states, ArrayList<CuError> errors, int motorTypes, ArrayList<CuMotorDeps> motorDeps, ArrayList<Motor> motors) {
        if (name == null)
            throw new IllegalArgumentException("Name can't be null");

        this.name = name;
        this.code = code;
        this.type = type;
        this.states = states;
        this.errors = errors;
        this.motorTypes = motorTypes;
        this.motorDeps = motorDeps;
        this.motors = motors;
        this.menu = new ArrayList<Setting>();
    }

    /**
     * Get the list of all setting for this CU
     *
     * @return all the setting for this CU
     */
    public ArrayList<Setting> getSettingList() {
        return menu;
    }

    public ArrayList<Setting> getSettingList(boolean advanced) {
        ArrayList<Setting> temp = new ArrayList<Setting>();
        for (Setting s : menu) {
            if (s.isNotVisible() || s.isAdvanced() != advanced) continue;

            temp.add(s);
        }

        return temp;
    }

    /**
     * Gets the setting whose cmd token equals the one specified
     *
     * @param code the cmd token
     * @return the setting which cmd token equals the code, null if not found
     */
    public Setting getSettingWithCode(byte code) {
        for (Setting setting : menu) {
            if (setting.getCode() == code)
                return setting;
        }
        return null;
    }

    /**
     * Get the name of the CU
     *
     * @return the name of the control unit
     */
    public String getName() {
        return name;
    }

    /**
     * Get the hex code of this control unit
     *
     * @return the code of the CU
     */
    public int getCode() {
        return code;
    }

    /**
     * Get the type of the CU
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Get the motor types of the CU
     *
     * @return the motor types
     */
    public int getMotorTypes() {
        return motorTypes;
    }

    /**
     * Gets the list of all motors
     *
     * @return the list of motor types
     */
    public ArrayList<Motor> getMotors() {
        return motors;
    }

    /**
     * Get the status name
     *
     * @param status code of the status
     * @return the status label of 'code' code, null if not found
     */
    public String getStatusName(int status) {
        for (State state : states) {
            if (state.code == status) {
                if (state.labels.containsKey(Locale.getDefault().getLanguage()))
                    return state.labels.get(Locale.getDefault().getLanguage());
                else
                    return state.labels.get(Locale.ENGLISH.getLanguage());
            }
        }
        return null;
    }

    /**
     * Get the errors from CU
     *
     * @param errorCode bitmask of the errors
     * @return the Strings of the errors
     */
    public ArrayList<String> getErrors(byte errorCode) {
        ArrayList<String> value = new ArrayList<String>();

        outer:
        for (int j = 1; j <= (errorCode & 0xFF); j <<= 1) {
            if ((errorCode & j) != 0)
                for (CuError error : errors) {
                    if (error.code == j) {
                        if (error.descriptions.containsKey(Locale.getDefault().getLanguage())) {
                            String lal = error.descriptions.get(Locale.getDefault().getLanguage());
                            if (lal != null) {
                                value.add(lal);
                            }
                            continue outer;
                        } else {
                            value.add(error.descriptions.get(Locale.ENGLISH.getLanguage()));
                            continue outer;
                        }
                    }
                }
        }

        return value;
    }

    /**
     * Get the errors from CU
     *
     * @param errorCode bitmask of the errors
     * @return String containing all the errors
     */
    public String getErrorsString(byte errorCode) {
        ArrayList<String> listerr = getErrors(errorCode);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listerr.size(); i++) {
            sb.append(listerr.get(i));
            if (i < listerr.size() - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Get a setting of the CU
     *
     * @param position position of the setting to retrieve
     * @return the setting at the given position
     */
    public Setting getSetting(int position) {
        return menu.get(position);
    }

    public int getSettingWithCodeAndMotor(byte code, int motor) {
        // the motor dependency list is optional in a definition
        if (motorDeps == null) return -1;
        for (CuMotorDeps md : motorDeps) {
            if (md.motor == motor && md.code == code)
                return md.value;
        }
        return -1;
    }

    public static class State {
        @Attribute(name = "code")
        private int code;

        // Map<language,label>
        @ElementMap(key = "lang", entry = "label", name = "labels", attribute = true)
        private HashMap<String, String> labels;

        public State(@Attribute(name = "code") int code,
                     @ElementMap(key = "lang", entry = "label", name = "labels", attribute = true) HashMap<String, String> labels) {
            this.code = code;
            this.labels = labels;
        }
    }

    public static class CuError {
        @Attribute(name = "code")
        private byte code = 0;

        // Map<language,label>
        @ElementMap(key = "lang", entry = "description", name = "descriptions", attribute = true)
        private HashMap<String, String> descriptions;

        public CuError() {
            HashMap<String, String> test = new HashMap<String, String>();
            test.put("lal", "lol");
            this.descriptions = test;
        }
    }

    public static class CuMotorDeps {
        @Attribute(name = "motor")
        private int motor = 0;

        @Attribute(name = "code")
        private byte code = 0;

        @Attribute(name = "value")
        private int value = 0;
    }

    public static class Motor {
        @Attribute(name = "motorCode")
        private byte motorCode = 0;

        @Element(name = "name")
        private String name = "";

        public Motor() {
        }

        public byte getMotorCode() {
            return motorCode;
        }

        public String getName() {
            return name;
        }
    }
}
