/*
 * Holds one driver setting parsed from an element of init's options array: name, isLocal flag,
 * description, value type and value. The constructor stores the value in only the field matching
 * the type, and the other fields keep their defaults. isEmpty and the typed getters let
 * QueryDescription.addOption decide whether to put the option into a request body and as which
 * JSON type.
 */
package ru.dalsatro.oporalocal;

import jakarta.json.JsonObject;

import ru.dalsatro.oporalocal.util.SafeJO;

public class SbpOption {
    public enum ValueType {
        tBool("bool"),
        tFile("file"),
        tFloat("float"),
        tInt("int"),
        tLink("link"),
        tText("text")
        ;

        final String value;
        ValueType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * The match ignores case, so "INT" gives tInt. An unknown name returns null.
         */
        public static ValueType findByName(String valueType) {
            for(ValueType vt : values()) {
                if (vt.toString().equalsIgnoreCase(valueType))
                    return vt;
            }
            return null;
        }
    }

    private final String optionName;
    private final boolean isLocal;
    private final String description;
    private final ValueType valueType;

    private String sValue = "";
    private boolean bValue = false;
    private long iValue = 0;
    private double dValue = 0;

    public SbpOption(JsonObject item) {
        final SafeJO so = SafeJO.valueOf(item);
        this.optionName = so.getString("optionName");
        this.isLocal = so.getBoolean("isLocal");
        this.description = so.getString("description");
        // A missing valueType defaults to text. An unrecognised one yields null, and then both the
        // constructor and isEmpty take the string branch.
        this.valueType = ValueType.findByName(so.getString("valueType", "text"));
        if (this.valueType == ValueType.tBool)
            bValue = so.getBoolean("value");
        else if (this.valueType == ValueType.tFloat)
            dValue = so.getDouble("value");
        else if (this.valueType == ValueType.tInt)
            iValue = so.getLong("value");
        else //link, text, file
            sValue = so.getString("value");
    }

    public boolean isEmpty() {
        // A bool never counts as empty, so false is still sent. A float or int counts as empty at
        // zero or below, for example -1 or 0.0.
        if (this.valueType == ValueType.tBool) return false;
        else if (this.valueType == ValueType.tFloat) return dValue <= 0;
        else if (this.valueType == ValueType.tInt) return iValue <= 0;
        else return sValue.isEmpty();
    }

    public String getS() {
        return sValue;
    }

    public boolean getB() {
        return bValue;
    }

    public long getI() {
        return iValue;
    }

    public double getD() {
        return dValue;
    }

    public String getOptionName() {
        return optionName;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getDescription() {
        return description;
    }

    public ValueType getValueType() {
        return valueType;
    }

    @Override
    public String toString() {
        return "SbpOption{" +
                "optionName='" + optionName + '\'' +
                ", isLocal=" + isLocal +
                ", description='" + description + '\'' +
                ", valueType=" + valueType +
                ", sValue='" + sValue + '\'' +
                ", bValue=" + bValue +
                ", iValue=" + iValue +
                ", dValue=" + dValue +
                '}';
    }
}
