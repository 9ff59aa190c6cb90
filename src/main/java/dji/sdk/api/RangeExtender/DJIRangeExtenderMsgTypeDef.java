/*
 * Holds the result codes a range extender action reports to DJIRangeExtenderActionCallback.
 */
package dji.sdk.api.RangeExtender;

public class DJIRangeExtenderMsgTypeDef {

    /** Outcome of a range extender action, one success and one failure per action. */
    public enum RangeExtenderActionResult {
        Connect_Result_Successed(0),
        Connect_Result_Failed(1),
        DisConnect_Result_Successed(2),
        /**
         * Disconnect has only a success code; no failure constant exists for it.
         */
        Bind_Result_Successed(3),
        Bind_Result_Failed(4),
        Rename_Result_Successed(5),
        Rename_Result_Failed(6),
        SetPassword_Result_Successed(7),
        SetPassword_Result_Failed(8);

        private int value;

        RangeExtenderActionResult(int value) {
            this.value = value;
        }

        /**
         * Returns the fixed code 0 to 8 given to each constant, which does not shift if constants
         * are reordered, unlike ordinal().
         */
        public int value() {
            return this.value;
        }
    }
}
