/*
 * Turns system broadcasts (package added or removed, screen on or off, connectivity changes) and
 * its own "com.torrobex.gather" alarm broadcast into calls on registered observers. init builds
 * the inner Receiver, which registers itself under all four filters and arms the first gathering
 * alarm. Each later gather broadcast re-arms the alarm before the intent reaches observers, so the
 * alarm keeps itself going. fini unregisters the receiver and drops every observer and the
 * context.
 */
package com.torrobex.sdk.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.utility.L;

import java.util.ArrayList;

public class MessageCenter {

  public interface IMessageObserver {
    void onMessage(Intent intent);
  }
  
  
  
  /**
   * registerObserver refuses duplicates, so each observer gets a given intent once.
   */
  private ArrayList<IMessageObserver> mObservers = new ArrayList<IMessageObserver>();
  
  private Context mContext;
  private Receiver mReceiver;
  
  public void init(Context ctx) {
    // This must be set before the Receiver is built, because its constructor calls
    // scheduleGatheringIntent, which reads this field.
    mContext = ctx;
    mReceiver = new Receiver(mContext);
  }

  public void fini() {
    if (mReceiver != null) {
      // A single unregisterReceiver call removes the receiver from all four filters it was
      // registered under.
      mReceiver.close();
      mReceiver = null;
    }

    if (mObservers != null) {
      mObservers.clear();
    }
    mContext = null;
  }

  public void registerObserver(IMessageObserver observer) {
    if (!mObservers.contains(observer)) {
      mObservers.add(observer);
    }
  }

  public void unregisterObserver(IMessageObserver observer) {
    mObservers.remove(observer);
  }

  private void broadcastMessage(final Intent intent) {
    try {
      // Observers run in registration order on the thread that delivered the broadcast. An
      // exception from any of them, or a change to the list during the loop, ends the loop, so
      // later observers miss that intent.
      for (IMessageObserver observer : mObservers) {
        if (observer == null) {
          continue;
        }
        observer.onMessage(intent);
      }
    } catch (IllegalStateException e) {
      L.e("[MessageCenter] Exception at broadcastMessage : %s", e, e.toString());
    } catch (Exception e) {
      L.e("[MessageCenter] Exception at broadcastMessage : %s", e, e.toString());
    }
  }

  class Receiver extends BroadcastReceiver {
    private Context mContext = null;

    public Receiver(Context ctx) {
      mContext = ctx;

      if (I2WConfig.DEBUG_MODE) {
        L.d("Receiver init !!");
      }

      IntentFilter packageIntentFilter = new IntentFilter();
      packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      packageIntentFilter.addDataScheme("package");
      mContext.registerReceiver(this, packageIntentFilter);

      IntentFilter screenIntentFilter = new IntentFilter();
      screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
      screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
      mContext.registerReceiver(this, screenIntentFilter);
      
      IntentFilter gatherIntentFilter = new IntentFilter();
      gatherIntentFilter.addAction("com.torrobex.gather");
      mContext.registerReceiver(this, gatherIntentFilter);
      
      IntentFilter networkfilters = new IntentFilter();
      networkfilters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      mContext.registerReceiver(this, networkfilters);
      
      scheduleGatheringIntent(true);
    }

    public void close() {
      if (mContext != null) {
        mContext.unregisterReceiver(this);
      }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
      try {
        // An intent with no action throws here; the catch below logs it and the intent is not
        // passed on.
        if (intent.getAction().equals("com.torrobex.gather")) {
          // Re-arming before observers run keeps the alarm chain going even when an observer
          // fails.
          scheduleGatheringIntent(false);
        }
        
        broadcastMessage(intent);
      }catch(IllegalStateException e){
        L.e("[MessageCenter] IllegalStateException at onReceive : %s", e, e.toString());
      } catch (Exception e) {
        L.e("[MessageCenter] Exception at onReceive : %s", e, e.toString());
      }
    }
  }

  /**
   * Arms a one-shot RTC alarm for the gather broadcast; the interval is multiplied by 1000, so it
   * is read as seconds. The PendingIntent has the same action and request code each time, so each
   * set replaces the alarm still pending.
   */
  private void scheduleGatheringIntent(boolean firstTime) {
    try {
      AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
      DBManager db = DBManager.getInstance();
      Intent gatherIntent = new Intent("com.torrobex.gather");
      PendingIntent gatherPIntent = PendingIntent.getBroadcast(mContext, 0,gatherIntent, 0);
      long now = System.currentTimeMillis();
      if (firstTime) { // when first schedule, consider the previous gather record.
        // Example: last gather at 1,000,000 ms and interval 300 give 1,300,000. At now 1,100,000
        // the alarm waits until then; at now 1,500,000 it fires at once.
        long expectedGatheringTime = db.getPlatformGatherTime() + (db.getPlatformGatherInterval() * 1000);
        am.set(AlarmManager.RTC, Math.max(now, expectedGatheringTime), gatherPIntent);
      } else {
        db.setPlatformGatherTime(now);
        am.set(AlarmManager.RTC, now + (db.getPlatformGatherInterval() * 1000), gatherPIntent);
      }
    } catch (Exception e) {
      L.e("[MessageCenter] Exception at scheduling gathering intent : %s", e, e.toString());
    }
  }
}
