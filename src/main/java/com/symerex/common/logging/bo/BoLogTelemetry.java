/*
 * Emits an INFO-level heartbeat record. LogHeartbeats builds one and passes its text, which is
 * only the base class output, to BoLog.Log.
 */
package com.symerex.common.logging.bo;

public class BoLogTelemetry extends BoLog {

    public BoLogTelemetry( ) {
        level = BoLog.LEVEL.INFO.toString();
        event = "heartbeat";
    }

    public static void LogHeartbeats( ) {
        BoLogTelemetry telemetry = new BoLogTelemetry( );
        BoLog.Log( telemetry.toString() );
    }

    @Override
    public String toString() {
        return String.format("%s", super.toString() );
    }

}
