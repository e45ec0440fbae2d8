/*
 * Asks the user for a server password and checks it over a socket given through setSocket, using a
 * line-based text exchange in which each request ends with a blank line. The connect button passes
 * the typed text to a worker thread that sends CHECKPASSWORD and posts codes to a main-looper
 * Handler, which drives the progress dialog, the password dialog, the success listener, the hello
 * message and the heartbeat service. showPasswordPrompt stops that service before showing the
 * prompt, and success starts it again. isPasswordRequired and sendPasswordCheck drain pending
 * input first, so an earlier reply is not read as their answer.
 */
package com.tv.gazer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.util.Toaster;

import java.io.IOException;
import java.net.Socket;

@SuppressLint("NewApi")
public class PasswordDialog {
  private Dialog dialog;
  private ProgressDialog progressDialog;
  private EditText passwordInput;
  private TextView titleView;
  private MainActivity activity;

  private PasswordSuccessListener successListener;
  private Socket socket;
  private Thread connectThread;

  /**
   * After a finished check the worker posts success or failure and then hide-progress; one handler
   * on the main looper runs them in that order, so the prompt is handled before the progress
   * dialog closes.
   */
  private final int msgSuccess = 1;
  private final int msgFailed = 2;
  private final int msgShowProgress = 3;
  private final int msgHideProgress = 4;

  /**
   * Runs on the main thread, so dialogs, toasts and services are touched only there while the
   * password exchange stays on the worker.
   */
  public Handler handler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {

      switch(msg.what) {
        case msgSuccess: {
          //取消密码对话框
          if (dialog.isShowing()) {
            dialog.dismiss();
          }

          //通知监听者成功了
          if (successListener != null) {
            successListener.onSuccess();
          }

          //密码验证成功后发送sayHello
          sendHello();
          // restart for heartbeat
          activity.startService(new Intent(activity, HeartBeatServer.class));
          Toaster.makeText(activity.getApplicationContext(),
                  activity.getString(R.string.str_password_success),
                  Toast.LENGTH_SHORT).show();
          break;
        }

        case msgFailed: {

          //弹出密码框
          if (!dialog.isShowing()) {
            dialog.show();
          }
          Toaster.makeText(activity.getApplicationContext(),
                  activity.getString(R.string.str_password_failed),
                  Toast.LENGTH_SHORT).show();
          break;
        }

        case msgShowProgress: {
          //弹出progress
          if (!progressDialog.isShowing()) {
            progressDialog.show();
          }
          break;
        }

        case msgHideProgress: {
          //关闭progress
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          break;
        }
      }

      super.handleMessage(msg);
    }
  };

  public PasswordDialog(MainActivity activity) {
    this.activity = activity;
    Display display = ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    
    View dialogView = LayoutInflater.from(activity).inflate(R.layout.view_alertdialog, null);
    LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.lLayout_bg);
    passwordInput = (EditText) dialogView.findViewById(R.id.txt_password);
    titleView = (TextView) dialogView.findViewById(R.id.txt_title);

    Button connectButton = (Button)dialogView.findViewById(R.id.btn_connect);

    connectButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        connectWithPassword(passwordInput.getText().toString());
      }
    });

    dialog = new Dialog(activity, R.style.AlertDialogStyle);
    dialog.setContentView(dialogView);
    // Cancelling the prompt sends the user back to the device finder.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        PasswordDialog.this.activity.openDeviceFinder();
      }
    });

    // The dialog is 85% of the display width, so a 1920-pixel-wide display gives a 1632-pixel-wide
    // box.
    linearLayout.setLayoutParams(
            new FrameLayout.LayoutParams((int)(display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));

    progressDialog = new ProgressDialog(activity);
    progressDialog.setTitle(activity.getString(R.string.str_password_checking));
  }

  private void connectWithPassword(final String password) {
    // Interrupts any earlier worker and closes both dialogs first, so each tap starts a fresh
    // check; a failure shows the prompt again.
    resetState();
    connectThread = new Thread(new Runnable() {
      public void run() {

        try {
          handler.sendEmptyMessage(msgShowProgress);
          String result = sendPasswordCheck(password);
          // The reply is held for one second before it is reported; an interrupt from resetState
          // during this wait lands in the catch, so that attempt posts no result.
          Thread.sleep(1000);
          // Any reply that contains "success" counts; null, or the empty string returned after
          // three failed tries, counts as failure.
          if (result != null && result.contains("success")) {
            Log.e("belnenex","success");
            handler.sendEmptyMessage(msgSuccess);
          } else {
            Log.e("belnenex","failed");
            handler.sendEmptyMessage(msgFailed);
          }

          handler.sendEmptyMessage(msgHideProgress);
        } catch (Exception ex) {
          ex.printStackTrace();
        }

      }
    });

    connectThread.start();
  }

  private void resetState() {
    if (connectThread != null) {
      connectThread.interrupt();
      connectThread = null;
    }

    if (dialog.isShowing()) {
      dialog.dismiss();
    }

    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  // Reads and discards any data still pending on the socket
  void drainInput() {
    if (socket == null) return;
    // A single read of at most 1024 bytes that blocks up to 500 ms when nothing is pending; a
    // timeout is swallowed and the 500 ms timeout stays set.
    byte[] buffer = new byte[1024];
    try {
      socket.setSoTimeout(500);
      socket.getInputStream().read(buffer);
    } catch (IOException e) {
      // dropping everything
    }
  }

  public void setSuccessListener(PasswordSuccessListener listener) {
    this.successListener = listener;
  }

  public void showPasswordPrompt(String server) {
    if (server != null) {
      String title = String.format(activity.getString(R.string.str_input_password), server);
      titleView.setText(title);
    }
    activity.stopService(new Intent(activity, HeartBeatServer.class));

    if (!dialog.isShowing()) {
      dialog.show();
    }
  }

  public void setSocket(Socket socket) {
    this.socket = socket;
  }

  //发送密码并获取验证结果
  public String sendPasswordCheck(String password) {
    drainInput();
    // Up to three tries, each resending the request; a timeout or other exception moves on to the
    // next try, and the first read that succeeds returns. A read of -1 at end of stream makes the
    // String constructor throw, so it counts as a failed try. With no socket the loop does nothing
    // and the result is empty.
    for (int i = 0;i < 3;++i) {
      if (socket != null) {
        try {
          String msg = "CHECKPASSWORD\r\n" + password + "\r\n\r\n";
          socket.getOutputStream().write(msg.getBytes());
          socket.getOutputStream().flush();
          byte[] inbuf = new byte[256];
          socket.setSoTimeout(500);
          int len = socket.getInputStream().read(inbuf);
          return new String(inbuf,0,len);
        } catch (Exception ex) {
          ex.printStackTrace();
          Log.e("belnenex","auth exception");
        } finally {
          try {
            socket.setSoTimeout(500);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    return "";
  }

  public boolean isPasswordRequired() {
    drainInput();

    //如果是通过二维码连接的，则跳过密码验证
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // The flag is cleared as it is read, so only the first check after a QR connection is skipped.
    if (prefs.getBoolean("come_from_qr",false)) {
      prefs.edit().putBoolean("come_from_qr",false).apply();
      return false;
    }

    if (socket != null) {
      try {
        String msg = "GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n";
        socket.getOutputStream().write(msg.getBytes());
        socket.getOutputStream().flush();
        byte[] inbuf = new byte[256];
        // The server gets two seconds to answer; the finally block sets 500 ms again whether or
        // not the read succeeded.
        socket.setSoTimeout(2000);
        socket.getInputStream().read(inbuf);
        // The whole 256-byte buffer is decoded, unread bytes included, and the test is a
        // case-insensitive search for "password"; a timeout or error means no password is
        // required.
        String result = new String(inbuf);
        return result.toLowerCase().contains("password");
      } catch (Exception ex) {
        ex.printStackTrace();
        Log.e("belnenex","checkpassword exception");
      } finally {
        try {
          socket.setSoTimeout(500);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    return false;
  }

  //发送Hello消息
  public void sendHello() {
    if (socket != null) {
      try {
        String msg = "sayHello\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
        socket.getOutputStream().write(msg.getBytes());
        socket.getOutputStream().flush();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

  }

  public interface PasswordSuccessListener {
    void onSuccess();
  }
}
