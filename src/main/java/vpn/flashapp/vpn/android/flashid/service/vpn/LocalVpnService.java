package vpn.flashapp.vpn.android.flashid.service.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.concurrent.Executor;

import vpn.flashapp.app.VpnApplication;
import vpn.flashapp.vpn.android.common.utils.ThreadedSerialExecutor;
import vpn.flashapp.vpn.android.flashid.utils.LogUtils;

/**
 * VPN service that loads the native library used by the packet handlers.
 * This class also provides a method to create the {@link VpnService.Builder VpnService.Builder}
 * that configures the interface created by the service.
 */
public class LocalVpnService extends VpnService {

    /**
     * Empty means setVpnConnected sends no broadcast. The start and stop helpers that take a name
     * overwrite it for every later state change.
     */
    private static String BROADCAST_NAME = "";

    public static boolean ACTIVATE_VPN_ON_WIFI = true;
    public static boolean ACTIVATE_PROXY_ON_WIFI = false;

    private VpnWatchdogThread watchdogThread;

    private static VpnService.Builder vpnBuilder;

    private static ParcelFileDescriptor vpnFD;

    public enum VpnState {
        Connected,
        Disconnected
    }

    /**
     * Called to calculate various decisions around connecting.
     */
    private class ConnectionDecisions {
        private final boolean isVpnDesired;
        private final boolean shouldConnectVpn;
        private final boolean shouldShowApprovalNotification;

        /**
         * Every decision is fixed here, so onStartVpn always connects and never shows the approval
         * notification.
         */
        public ConnectionDecisions() {
            isVpnDesired = true;

            // now lets combine.
            shouldConnectVpn = isVpnDesired;

            shouldShowApprovalNotification = false;
        }

        public void possiblyConnectOrRestartConnection(String triggerForLogging) {
            if (shouldConnectVpn) { reallyConnect(triggerForLogging); }
            updateApprovalNotificationState();
        }

        private void reallyConnect(String triggerForLogging) {
            connect();
        }

        public void updateApprovalNotificationState() {
        }


    }

    static {
        // Loaded once when this class is initialized. The native methods of the packet handlers
        // and of TcpSocketCache can only be called after this library is loaded.
        System.loadLibrary("zsp");
    }

    /**
     * Runs commands in order on a single, shared thread.
     */
    private static final Executor vpnActionsExecutor = new ThreadedSerialExecutor();

    /**
     * The single instance of LocalVpnService
     */
    private static LocalVpnService instance = new LocalVpnService();

    public static void  StartWaitThread()
    {
        // Does nothing until the current instance has created a watchdog.
        if(instance.watchdogThread != null)
        {
            instance.watchdogThread.StartWaitThread();
        }
    }

    public static void setVpnFD(ParcelFileDescriptor fd)
    {
        vpnFD = fd;
    }

    public LocalVpnService() {
        if (watchdogThread != null) {
            watchdogThread.ShutDown();
        }
    }

    /**
     * Stores the given instance as the one used by the static helpers.
     *
     * @param service This is the instance of {@link VpnService VpnService} that the service will use
     *                to build the background interface.
     */
    private static void configure(LocalVpnService service) {
        instance = service;
    }

    /**
     * Queues a blocking connect on the serial executor, which creates the VPN interface and
     * starts the watchdog thread if it is not already running.
     */
    private void connect() {
        LogUtils.debug("localVpnService","connect");
        // Runs on the serial executor, so connects and disconnects never overlap and run in the
        // order they were requested. Any exception is dropped here.
        vpnActionsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connectBlocking();
                } catch (Exception e) {
                }
            }
        });
    }

    public static ParcelFileDescriptor createVpnFD() {
        ParcelFileDescriptor fd = null;

        if (vpnBuilder != null) {
            fd = vpnBuilder.establish();
        }

        return fd;
    }

    public void setVpnFd(ParcelFileDescriptor fd) {
        vpnFD = fd;
    }

    public void createWatchdog() throws Exception {
        LogUtils.debug("localVpnService", "createWatchdog");
        // The builder must exist before createVpnFD, and the descriptor before the watchdog gets
        // it. establish() returns null when the user has not approved the VPN, which ends the
        // connect here.
        vpnBuilder = CreateVpnBuilder();
        vpnFD = createVpnFD();
        if (vpnFD == null) {
            throw new Exception("Failed establishing the VPN connection!");
        }

        watchdogThread = new VpnWatchdogThread(this, vpnFD);
        watchdogThread.start();

        // Blocks this executor thread until the watchdog reports that its threads started.
        if (!waitForWatchdogStart()) {
            throw new Exception("Failed starting the VPN watchdogThread!");
        }
        setVpnConnected(true);
    }

    private void connectBlocking() {
        LogUtils.debug("localVpnService","connectBlocking");
        try {
            // A running watchdog turns repeated VPN_START requests into no-ops.
            if (watchdogThread == null || !watchdogThread.isAlive()) {
                createWatchdog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Queued behind this task on the same executor, so cleanup runs only after this
            // connect attempt has returned.
            disconnect();
        }
    }

    public VpnService.Builder CreateVpnBuilder() {
        VpnService.Builder builder = new VpnService.Builder();

        builder.setSession("CellularSaving");
        builder.setMtu(1450);
        builder.addAddress("10.25.1.1", 24);
        builder.addRoute("0.0.0.0", 0);

        return builder;
    }

    /**
     * Create an intent filter for binding events from the LocalVpnService.
     */
    public static IntentFilter createVpnStateChangeFilter() {
        return new IntentFilter("vpn.flashapp.vpn.android.flashid.service.vpn.LocalVpnService.VPN_STATE_CHANGE");
    }

    /**
     * Call when the VPN disconnect intent has been called, or the server needs to stop running.
     * <p><b>Note:</b> All requests sent to this method are deferred to the queue of commands
     * that runs on its own thread.</p>
     */
    public void disconnect() {
        vpnActionsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectBlocking();
            }
        });
    }

    private void disconnectBlocking() {
        LogUtils.debug("localVpnService","disconnectBlocking");
        try {
            // The handler threads are told to stop before the interface descriptor is closed
            // below.
            if (watchdogThread != null && watchdogThread.isAlive()) {
                watchdogThread.ShutDown();
                watchdogThread.interrupt();
            }
        } catch (Exception e) {
        }
        try {
            // Reported as disconnected even when no watchdog was running.
            setVpnConnected(false);
            if (vpnFD != null) {
                vpnFD.close();
                vpnFD = null;
            }
        } catch (Exception e) {
        }
    }

    private ConnectionDecisions getConnectionDecisions() {
        return new ConnectionDecisions();
    }

    /**
     * Returns the configured instance of the LocalVpnService.
     *
     * @throws Exception Throws an exception with a description if the VpnService object has not been
     *                   properly initialized.
     */
    public static LocalVpnService getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("Trying to use an unconfigured VPN instance!");
        }
        return instance;
    }

    /**
     * Invokes the ```prepare()``` method of VpnService.  If the returned intent is not null, the controlling activity
     * will need to start it to ask the user for approval.
     *
     * @param context Context used to prepare the VPN.
     */
    public static Intent getPrepareVpnIntent(Context context) {
        // Returns null when the app already holds VPN approval.
        return VpnService.prepare(context);
    }

    /**
     * Invokes the connect() method, which runs on the same thread as previous calls to
     * connect() and disconnect().
     */
    private void onStartVpn() {
        getConnectionDecisions().possiblyConnectOrRestartConnection("onStartVpn");
    }

    /**
     * Shim used by VPN library classes to directly access the VpnService's ```protect()``` method.
     *
     * @param socket The integer value of the socket file descriptor
     * @return Returns the result of the VpnService's protect() call.
     * @throws Exception Throws an exception with a description if the VPN service has not properly been
     *                   initialized.
     */
    public static boolean protectSocket(int socket) throws Exception {
        // Keeps this socket's traffic out of the VPN, so it is not routed back into the tunnel.
        return getInstance().protect(socket);
    }

    /**
     * Packages the ```action``` into an intent and sends it to this service.
     *
     * @param context The Context the ```action``` should be sent from.
     * @param action  The action, one of VPN_START, VPN_STOP, or UPDATE_NOTIFICATION_ACTION, that describes what
     *                the intent is doing.
     */
    private static void sendIntentToVpnWithAction(Context context, String action) {
        Intent intent = new Intent(context, LocalVpnService.class).setAction(action);
        context.getApplicationContext().startService(intent);
    }

    public static void sendUpdateNotificationIntent(Context context) {
        sendIntentToVpnWithAction(context, "UPDATE_NOTIFICATION_ACTION");
    }

    public static void sendVpnStartIntent(Context context) {
        sendIntentToVpnWithAction(context, "VPN_START");
    }

    public static void sendVpnStartIntent(Context context, String broadcastName) {
        BROADCAST_NAME = broadcastName;
        sendIntentToVpnWithAction(context, "VPN_START");
    }

    public static void sendVpnStopIntent(Context context, String broadcastName) {
        BROADCAST_NAME = broadcastName;
        sendIntentToVpnWithAction(context, "VPN_STOP");
    }

    private void setVpnConnected(boolean vpnConnected) {
        if (BROADCAST_NAME.length() > 0) {
            Intent broadIntent = new Intent(BROADCAST_NAME);
            broadIntent.putExtra("is_vpn_connected", vpnConnected);
            sendBroadcast(broadIntent);
        }
        if (vpnConnected) {
            VpnApplication.logFileUtils.logContent("vpn is start!");
        } else {
            VpnApplication.logFileUtils.logContent("vpn is stop!");
        }
    }

    private boolean waitForWatchdogStart() {
        boolean success = false;

        int timer = 0;
        if (watchdogThread != null) {
            // 20 polls of 500 ms give a timeout of about 10 s.
            while (timer < 20) {
                if (!watchdogThread.isUP()) {
                    timer++;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                } else {
                    success = true;
                    break;
                }
            }

            LogUtils.debug("localVpnService", "waitForWatchdogStart timeout...");
        }

        return success;
    }

    @Override
    public void onCreate() {
        // Replaces the instance built at class load, so static helpers such as protectSocket use
        // the service the system started.
        configure(this);
    }

    @Override
    public void onDestroy() {
        // Only queued, so teardown may still be running after onDestroy returns.
        disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent arrives when the system restarts the sticky service. Nothing is
            // reconnected in that case.
            return START_STICKY;
        } else {
            String action = intent.getAction();
            if ("VPN_START".equals(action)) {
                onStartVpn();
            } else if ("VPN_STOP".equals(action)) {
                disconnect();
            } else if ("UPDATE_NOTIFICATION_ACTION".equals(action)) {
                new ConnectionDecisions().updateApprovalNotificationState();
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
