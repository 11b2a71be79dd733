package com.motorola.ptt;

import android.content.Context;

import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;

import java.util.List;

/**
 * Binder entry point for other processes. Calls arrive on binder threads and are forwarded to the
 * MainService instance. When the service is not running, they do nothing or return a fixed
 * default.
 */
public class OmegaInterface extends IOmegaInterface.Stub {
    private Context mContext = null;
    
    /**
     * Create an object of OmegaInterface
     *
     * @param context Application context.
     */
    public OmegaInterface(Context context) {
        mContext = context;
    }

    /**
     * Get PTT Call State
     *
     * @return CALL STATE int, 0 if the service is not running
     */
    public int getOmegaPttCallState() {
        // 0 is returned while MainService is not running.
        int CallState = 0;

        MainService instance = MainService.getInstance();
        if (instance != null) {
            CallState = instance.getOmegaPttCallState();
        }

        return CallState;
    }

    /**
     * Get PTT Call Detail State
     *
     * @return CALL State Detail. Always return 100.
     */
    public int getOmegaPttCallDetailState() {
        // A constant, independent of any call.
        return 100;
    }

    /**
     * Notify the PTT service of the native PTT call state
     *
     * @param state native PTT call state
     *
     */
    public void notifyNativePttCallState(int state) {
        MainService instance = MainService.getInstance();
        if (instance != null) {
            // The state is dropped when the service is not running.
            instance.notifyNativePttCallState(state);
        }
    }

    /**
     * Get PTT Service state
     *
     * @return SERVICE State. Always return 2.
     */
    public int getOmegaPttServiceState() {
        // A constant, reported whatever state the service is actually in.
        return 2; 
    }

    /**
     * Set Ptt Key pressed status
     *
     * @param status PTT Key press status
     *
     */
    public void setPttKeyPressedStatus(boolean status) {
    }

    /**
     * Register an IOmegaListener with the PTT service.
     *
     * @param callback IOmegaListener
     * @param events IOmegaListener events mask
     */
    public void listen(IOmegaListener callback, int events) {
        MainService instance = MainService.getInstance();
        if (instance != null) {
            // The callback is not registered when the service is not running, and the caller is
            // not told.
            instance.listen(callback, events, true);
        }
    }

    /**
     * Mask the services defined in serviceMaskList.
     *
     * @param serviceMaskList mask with all services to be managed
     * @param sourceId caller
     * @param sourceProtectWithGuardTimer protect the new state by GuardTimer
     * @param kickGuardTimer whether to kick the GuardTimer
     */
    public void maskServices(List serviceMaskList, int sourceId,
            boolean sourceProtectWithGuardTimer, boolean kickGuardTimer) {
        MainService instance = MainService.getInstance();
        if (instance != null) {
            // Nothing is masked when the service is not running.
            instance.maskServices(serviceMaskList, sourceId, sourceProtectWithGuardTimer,
                    kickGuardTimer);
        }
    }
}
