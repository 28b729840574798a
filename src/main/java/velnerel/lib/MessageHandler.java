/*
 * Turns the numeric what codes posted by GameView into UI work on the activity. It runs on the
 * Looper of the thread that created it, since super() takes no Looper. The work covers toasts,
 * dialogs, the loading panel, the soft keyboard, store pages, sound release, a pending-purchase
 * reset and teardown. Each store request wraps startActivity in a try block and shows a long toast
 * if it throws, for example when no app accepts the intent. Codes with no case are ignored.
 */
package velnerel.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import velnerel.game.td_r_google.R;

final class MessageHandler  extends Handler {
	final ArmActivity activity;
	MessageHandler(ArmActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
			case 0:
				// obj must be a String here; any other type throws ClassCastException.
				Toast toast = Toast.makeText(activity.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				break;
			case 1:
				activity.handlePayload(msg.obj);
				break;
			case 2:
				// Opens a search page in a store client chosen by explicit package and class name.
				// If that app is absent, startActivity throws and the fixed error toast is shown
				// instead.
				try {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
					intent.setAction("COLLAB_ACTION");
					intent.putExtra("com.skt.skaf.COL.URI", "SEARCH_ACTION/0/ExampleStudio".getBytes());
					intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
					this.activity.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this.activity.getApplicationContext(), "TStore용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
				break;
			case 5:
				// Same explicit intent, but the URI is built from msg.obj by string concatenation,
				// so a null obj becomes the text null.
				try {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + msg.obj).getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
				this.activity.startActivity(intent);
				} catch (Exception e) {
				Toast.makeText(this.activity.getApplicationContext(), "TStore용 어플이 아닙니다.", Toast.LENGTH_LONG).show();
				}
			break;
			case 8:
				// Searches the market by publisher; any failure shows the marketError string
				// resource.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
			        intent.setData(Uri.parse("market://search?q=pub:ExampleStudio"));
			        this.activity.startActivity(intent);
				}
				catch (Exception e) {
				Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.marketError), Toast.LENGTH_LONG).show();
				}
				break;
			case 9:
				// Opens the details page for the package id sent by GameView.openStoreProduct.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
			        intent.setData(Uri.parse("market://details?id="+msg.obj));
			        this.activity.startActivity(intent);
				}
				catch (Exception e) {
				Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.marketError), Toast.LENGTH_LONG).show();
				}
				break; 
			case 101:
				// The text is stored on the activity before showDialog, so it is already set when
				// dialog 998 is shown.
				this.activity.unsupportedMessage = (String)msg.obj;
				this.activity.showDialog(998);
				break;
			case 102:
				// Same pattern for the confirm dialog, id 900.
				activity.confirmMessage = (String)msg.obj;
				activity.showDialog(900);
				break;
			case 103:
				// runOnUiThread runs the task at once when this handler is already on the UI
				// thread.
				activity.runOnUiThread(new UpdatePromptTask(this));
				break;
			case 150:
				this.activity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
				break;
			case 151:
				this.activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
				break;
			case 300:
				// A null obj keeps the field's current text and only shows the keyboard.
				if (msg.obj != null) {
					GameView.inputField.setText((String)msg.obj);
				}
				((InputMethodManager)GameView.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(GameView.inputField, 0);
				break;		
			case 402:
				this.activity.releaseSound();
				break;
			case 403:
				this.activity.clearPendingPurchase();
				break;
			case 1000:
				this.activity.onDestroy();
				break;
			default:
				break;
		}

	}
}
