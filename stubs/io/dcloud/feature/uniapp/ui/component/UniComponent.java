// Stand-in of the uni-app runtime's component base: it keeps the host view that the host creates
// through createView(), and keeps each fired event where the host (the start, the tests) reads it.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private T mHost;
    public final List<String> firedEvents = new ArrayList<>();

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public T createView() {
        mHost = initComponentHostView(getContext());
        return mHost;
    }

    public Context getContext() {
        return mUniSDKInstance.getContext();
    }

    public T getHostView() {
        return mHost;
    }

    /**
     * Only records "type params" here; uni-app sends the event to the page.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        firedEvents.add(type + " " + params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
