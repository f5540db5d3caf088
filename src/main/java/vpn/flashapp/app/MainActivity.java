/*
 * Shows a single button that starts or stops a local VPN service and keeps its label in step with
 * the service's state broadcasts. The receiver registered in onCreate reads the "is_vpn_connected"
 * extra, then updates both the connected flag and the button text. A click sends a stop request
 * while connected. Otherwise it asks for VPN consent, and onActivityResult sends the start request
 * once consent comes back as RESULT_OK.
 */
package vpn.flashapp.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import vpn.flashapp.R;
import vpn.flashapp.vpn.android.flashid.service.vpn.LocalVpnService;

/**
 * 启动界面：一个按钮开关VPN，并显示VPN状态
 */
public class MainActivity extends Activity {

    private static final int REQUEST_PREPARE_VPN = 1;

    private final IntentFilter stateFilter = LocalVpnService.createVpnStateChangeFilter();
    private Button vpnButton;
    /**
     * Holds the state from the last broadcast. It starts false, so the first click always takes
     * the consent and start path.
     */
    private boolean connected = false;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connected = intent.getBooleanExtra("is_vpn_connected", false);
            vpnButton.setText(connected ? R.string.vpn_stop : R.string.vpn_start);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnButton = new Button(this);
        vpnButton.setText(R.string.vpn_start);
        vpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected) {
                    // Sends the action string the receiver listens on, together with the stop
                    // request.
                    LocalVpnService.sendVpnStopIntent(MainActivity.this, stateFilter.getAction(0));
                    return;
                }
                Intent prepare = LocalVpnService.getPrepareVpnIntent(MainActivity.this);
                if (prepare != null) {
                    startActivityForResult(prepare, REQUEST_PREPARE_VPN);
                } else {
                    // A null prepare intent means no consent dialog is needed, so the start path
                    // runs at once by reporting a granted result to the same handler.
                    onActivityResult(REQUEST_PREPARE_VPN, RESULT_OK, null);
                }
            }
        });
        setContentView(vpnButton);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        registerReceiver(stateReceiver, stateFilter, RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PREPARE_VPN && resultCode == RESULT_OK) {
            LocalVpnService.sendVpnStartIntent(this, stateFilter.getAction(0));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }
}
