// Stand-in for the terminal SDK's outcome of one exchange with the payment program (the SDK is
// served by no registry): whether the program answered, and why not.
package com.pax.poslink;

public class ProcessTransResult {
    public enum ProcessTransResultCode { OK, ERROR }

    public ProcessTransResultCode Code;
    public String Msg;

    ProcessTransResult(ProcessTransResultCode code, String msg) {
        Code = code;
        Msg = msg;
    }
}
