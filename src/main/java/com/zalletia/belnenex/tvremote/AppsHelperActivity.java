/*
 * Lists the TV's installed apps in a grid and sends start or uninstall requests over the socket
 * held by the application object. On create it first tries a cached packet whose saved host
 * matches the socket's peer. Otherwise a background thread drains waiting input, writes a list
 * request and reads one packet, then hands the result to a main-thread handler. The handler parses
 * the packet into the list the adapter shows, or requests again until more than five failures in a
 * row close the screen. A tap sends a start request and closes; a long press on a type 0 entry
 * asks before sending an uninstall request.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tv.gazer.ContextApp;
import com.tv.gazer.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Shows the apps installed on the TV in a grid; a tap starts an app, a long
 * press offers to uninstall it.
 */
public class AppsHelperActivity extends Activity {

    /**
     * Does the network work off the main thread and reports only through handler messages, so the
     * grid and dialogs are touched on the main thread alone.
     */
    private class AppListThread extends Thread {
        Socket socket;
        AppListThread(Socket socket){
            this.socket = socket;
        }

        public void run() {
            // Runs before the request is written so that bytes already waiting on the socket are
            // consumed and not read as the start of the list packet.
            drainSocket();
            if (socket != null) {
                try {
                    // Each read in readAppList may block for at most 3 seconds; a timeout throws
                    // there, readAppList returns false and msgRetry is sent.
                    socket.setSoTimeout(3000);
                    final String request = "GETAPPINFOSEVNET\r\n1\r\n\r\n";
                    socket.getOutputStream().write(request.getBytes());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    // A failed write is only logged; the read below still runs and normally ends
                    // in a timeout and a retry.
                    e.printStackTrace();
                }

                if (readAppList(socket)) {
                    // The message carries the bytes just cached by readAppList; the handler parses
                    // them on the main thread.
                    handler.obtainMessage(msgLoaded, appList.getCachedData()).sendToTarget();
                } else {
                    handler.sendEmptyMessage(msgRetry);
                }
                try {
                    // Puts the timeout back to the 500 ms that drainSocket also leaves.
                    socket.setSoTimeout(500);
                } catch (SocketException se) {
                }
            }
        }
    }


    private ContextApp app;
    private ProgressDialog progressDialog;

    /**
     * Values of msg.what understood by the handler built in onCreate.
     */
    private final int msgLoaded = 1;
    private final int msgRetry = 2;
    private final int msgIdle = 0;

    /**
     * Counts consecutive failed fetches; reset to zero whenever a list is loaded.
     */
    private int retryCount = 0;

    private GridView gridView;

    private Handler handler;

    private AppAdapter adapter;

    private Socket socket;

    private AppListThread listThread = null;

    /**
     * Reused for every fetch and reset at the start of each readAppList, so it holds at most one
     * packet.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * The adapter keeps the apps list reference taken from this object when it is built, and
     * positions in the grid index that same list.
     */
    private AppListProtocol appList = new AppListProtocol();

    private Bitmap decodeIcon(byte[] icon) {
        // An empty icon gives a null bitmap, which the callers wrap in a BitmapDrawable as an
        // empty picture; undecodable bytes also give null from BitmapFactory.
        if (icon.length != 0) {
            return BitmapFactory.decodeByteArray(icon, 0, icon.length);
        }
        return null;
    }

    private void sendUninstall(String pkg) {
        try {
            if (socket != null) {
                // Request is the command line, the package line, then an empty line, each ended by
                // CRLF. Nothing is sent when there is no socket, and errors are only logged.
                final String request = "uninstallApp\r\n" + pkg
                        + "\r\n\r\n";
                socket.getOutputStream().write(request.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUninstallDialog(byte[] iconData, String appname,
            final String pkg) {
        BitmapDrawable icon = new BitmapDrawable(getResources(), decodeIcon(iconData));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(icon)
                .setTitle(appname)
                .setMessage(String.format(getString(R.string.uninstall_tip), appname))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                sendUninstall(pkg);
                                // Clearing the cache makes the next opening fetch a fresh list
                                // instead of restoring one that still shows the removed app.
                                appList.clearCache();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendStartApp(String pkg) {
        try {
            if (socket != null) {
                final String request = "STARTAPPEVNET\r\n"
                        + pkg + "\r\n\r\n";
                socket.getOutputStream().write(request.getBytes());
                socket.getOutputStream().flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestAppList() {
        try {
            // Each call starts a new thread; listThread keeps only the latest, which is the one
            // finish interrupts.
            listThread = new AppListThread(socket);
            listThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    getText(R.string.network_unavailable),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returns true only when a host was cached, it equals the current peer address ignoring case,
     * and the cached data exists and passes isValid; the data is then parsed straight into
     * appList. socket is non-null here because onCreate returns earlier otherwise.
     */
    boolean restoreFromCache() {
        boolean succ = false;
        byte[] serverIp = appList.getCachedHost();

        if (serverIp != null) {
            String ip = new String(serverIp);
            if (socket.getInetAddress().getHostAddress().equalsIgnoreCase(ip)) {
                byte[] cache = appList.getCachedData();
                if (cache == null) {
                } else if (appList.isValid(cache)) {
                    appList.parse(cache);
                    succ = true;
                }
            }
        }
        return succ;
    }

    boolean readAppList(Socket socket) {
        // Reads 4096-byte chunks until the byte count reaches the packet length AppListProtocol
        // reads from what is buffered so far. Example: for a length of 10000, totals go 4096,
        // 8192, 10000 and the loop stops. End of stream leaves early and isValid decides; any
        // exception, including the 3-second timeout, returns false.
        byte[] buf = new byte[4096];
        int total = 0;
        boolean succ = false;

        buffer.reset();

        try {
            int len = 0;
            do {
                len = socket.getInputStream().read(buf);

                if (len == -1) {
                    break; // eof
                }

                buffer.write(buf, 0, len);
                total += len;
            } while (total < AppListProtocol.getPacketLength(buffer.toByteArray(), 0));
        }
        catch (Exception e){
            Log.e("luoxiangbin", "exception happened");
            e.printStackTrace();
            return false;
        }

        // Only a packet that passes isValid is cached together with its host, which is what
        // restoreFromCache checks later; msgLoaded parses it into the grid's list.
        if (appList.isValid(buffer.toByteArray())) {
            appList.saveData(buffer.toByteArray());
            // The host saved is the peer address of the activity's socket field, which
            // restoreFromCache compares with on the next opening.
            appList.saveHost(this.socket.getInetAddress().getHostAddress().getBytes());
            succ = true;
        }

        return succ;
    }

    /**
     * The loop ends through an exception (500 ms with no data, or a closed socket) or at the end
     * of the stream. The timeout is left at 500 ms.
     */
    void drainSocket() {
        if (app.getSocket() != null) {
            byte[] buf = new byte[1024];
            try {
                while (true) {
                    // Works on the application's socket directly, setting the timeout before each
                    // read.
                    app.getSocket().setSoTimeout(500);
                    if (app.getSocket().getInputStream().read(buf) == -1) {
                        break; // eof
                    }
                }
            } catch (IOException ie) {
                // soTimeout or socket closed
            }
        }
    }

    @Override
    public void finish() {
        if (listThread != null) {
            // Stops only the most recently started list thread before the activity closes.
            listThread.interrupt();
        }
        super.finish();
    }

    @Override
    public void onAttachedToWindow() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ContextApp) this.getApplication();
        // With no socket there is nothing to talk to, so the activity closes right after setting
        // its layout.
        socket = app.getSocket();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.Searchloading));
        progressDialog.setCanceledOnTouchOutside(false);

        setContentView(R.layout.gridview);

        if (socket == null) {
            finish();
            return;
        }

        gridView = (GridView) findViewById(R.id.GridView);
        adapter = new AppAdapter(appList, this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // position indexes appList.apps, the list the adapter shows, so the tapped cell
                // and the started package match.
                sendStartApp(appList.apps.get(position).packageName);
                finish();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                    int position, long id) {
                AppListProtocol.AppEntry entry = appList.apps.get(position);

                // Only type 0 entries get the uninstall dialog; returning true consumes the long
                // press in every case, so no tap follows it.
                if (entry.type == 0) {
                    showUninstallDialog(entry.icon, entry.name, entry.packageName);
                }

                return true;
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case msgLoaded:
                    retryCount = 0;
                    progressDialog.dismiss();
                    // A fetched packet is parsed here, on the thread that draws the grid.
                    if (msg.obj != null)
                        appList.parse((byte[]) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case msgRetry:
                    ++retryCount;
                    // Failures one to five each start a new request; the sixth shows the error and
                    // closes, so at most six fetches are made in a row.
                    if (retryCount > 5) {
                        Toast.makeText(getApplicationContext(),
                                getText(R.string.network_unavailable),
                                Toast.LENGTH_LONG)
                                .show();
                        finish();
                    } else {
                        requestAppList();
                    }
                    break;
                }
            }
        };

        // A usable cache skips both the progress dialog and the network request.
        if (restoreFromCache()) {
            handler.sendEmptyMessage(msgLoaded);
        } else {
            progressDialog.show();
            requestAppList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the id matched in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.refresh_app_list);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            // Refresh always fetches from the TV, ignoring any cache; a good reply replaces the
            // cached packet.
            progressDialog.show();
            requestAppList();
            break;

        default:
        }
        return true;
    }

    private class AppAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<AppListProtocol.AppEntry> applist;
        private Context context;

        AppAdapter(AppListProtocol apps, Context context) {
            this.context = context;
            // Holds the caller's list object itself, so what parse puts in that list reaches the
            // grid on notifyDataSetChanged.
            applist = apps.apps;
            inflater = LayoutInflater.from(AppsHelperActivity.this);
        }

        @Override
        public int getCount() {
            return applist.size();
        }

        @Override
        public Object getItem(int position) {
            return this.applist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the holder stored in their tag, so views are looked up only
            // when a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.appitem, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.ItemImage);
                holder.label = (TextView) convertView
                        .findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon bytes are decoded again on every call, including for recycled cells.
            BitmapDrawable bitmapDraw = new BitmapDrawable(context.getResources(), decodeIcon(applist.get(
                            position).icon));
            holder.icon.setBackgroundDrawable(bitmapDraw);
            holder.label.setText(applist.get(position).name);
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }
}
