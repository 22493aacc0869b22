/*
 * Builds the detail panel for one subscription offer: title, logo, preview button, description,
 * price text and a subscribe or cancel action. Which controls appear depends on three things:
 * whether the offer is subscribed, its offer_type ("trial", "free" or another type), and the time
 * remaining. Cancel actions confirm with the user, run the cancel transaction on a background
 * thread behind a modal progress dialog, then report through the static displayDialog helpers and
 * log a vending event. Subscribe actions pass the offer to ShopUtils.
 */
package com.symerex.client.tv.ui.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.tv.MainActivity;
import com.symerex.client.tv.R;
import com.symerex.client.tv.backend.ShopUtils;
import com.symerex.client.tv.backend.handlers.PackageDetailHandler;
import com.symerex.client.tv.backend.handlers.PackageItemHandler;
import com.symerex.client.tv.utils.ServicePopulator;
import com.symerex.common.backend.BackendUtils;
import com.symerex.common.backend.DataServerCommunication;
import com.symerex.common.bo.BoAuthToken;
import com.symerex.common.bo.BoMiscellaneous;
import com.symerex.common.bo.BoOffer;
import com.symerex.common.bo.BoVODShow;
import com.symerex.common.images.UrlImageViewHelper;
import com.symerex.common.locals.bo.BoTopMenuElementExt;
import com.symerex.common.logging.bo.BoLogVending;
import com.symerex.common.utils.Messages;
import com.symerex.common.utils.PhoneUtils;
import com.symerex.common.utils.Statics;
import com.symerex.common.utils.StrUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GuideStripSubscriptionDetail extends GuideItem implements Serializable {

	/**
	 * Used for dictionary lookups and dialogs, and cast to MainActivity or Activity. The host is
	 * therefore expected to be a MainActivity.
	 */
	private Context context;
	public static String TAG = "GuideStripPack";
	/**
	 * Preview item for the offer's preview channel, or null when there is none. Its nullness
	 * decides whether the preview button shows and acts.
	 */
	protected BoMiscellaneous misc;
	private GlowTextView btnPreview;
	
	/**
	 * The offer shown by this panel. The click handlers and the background cancel threads read it.
	 */
	private BoOffer detailOf = null;

	public GuideStripSubscriptionDetail(Context context, BoOffer offer) {
		super(context, R.layout.view_guide_strip_subscription_detail);
		this.context = context;
		
		detailOf = offer;
		
		// The configured free package may override the title, but only when its packageTitle is
		// non-empty. Otherwise the offer's own name is used.
		if (offer.name.equals(DataServerCommunication.getInstance().getConfiguration().freePackage.name) &&
				!StrUtil.isNullOrEmpty(DataServerCommunication.getInstance().getConfiguration().freePackage.packageTitle)) {
			((TextView)view.findViewById(R.id.title)).setText (DataServerCommunication.getInstance().getConfiguration().freePackage.packageTitle);
		} else {
			((TextView)view.findViewById(R.id.title)).setText (detailOf.name);
		}
		
		
		if (offer.name.equals(DataServerCommunication.getInstance().getConfiguration().freePackage.name) &&
				!StrUtil.isNullOrEmpty(DataServerCommunication.getInstance().getConfiguration().freePackage.thumbnailId)) {
			// A result equal to the fallback R.drawable.thumbnail_big counts as no local image. In
			// that case the logo is loaded from a URL built from the offer id instead.
			int resource = GuideStripPack.getImageResource(DataServerCommunication.getInstance().getConfiguration().freePackage.thumbnailId, R.drawable.thumbnail_big);
			if (resource != R.drawable.thumbnail_big) {
				((ImageView)findViewById(R.id.logo)).setImageResource(resource);
			} else {
				setThumbnailPack(offer.id);
			}
		} else {
			setThumbnailPack(offer.id);
		}
		
		btnPreview = (GlowTextView) view.findViewById(R.id.preview);
		btnPreview.setText(Statics.getText(context, R.raw.dictionary, "detail_preview"));
		// Hidden until the preview item is known, so it never shows without something to play.
		btnPreview.setVisibility(View.INVISIBLE);
		
		misc = DataServerCommunication.getInstance().getMiscellaneous(detailOf.preview_channel_id);
		((MainActivity)context).runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread because it changes a view's visibility.
				btnPreview.setVisibility((misc == null) ? View.INVISIBLE : View.VISIBLE);
			}
		});
		btnPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (misc != null) {
					Log.d(TAG, "BoMiscellaneous: " + misc.inventoryId);
					((MainActivity)context).showPlayer(new BoVODShow(misc));
				}
			}
		});
		
		// With an empty description, nothing below runs, so the price, subscribe and cancel
		// controls keep their layout defaults.
		if (!StrUtil.isNullOrEmpty(detailOf.description)) {
			((TextView)view.findViewById(R.id.more)).setText(detailOf.description);
		
			if (offer.xSubscribed) {
				if (detailOf.offer_type.equals("trial")) {
					// Remaining seconds are divided by 86400 and truncated to whole days. For
					// example, 200000 gives 2 and uses the x-day text, 90000 gives 1, and 50000
					// gives 0 and shows the less-than-a-day text.
					long days = (long)(offer.subscription_remaining_duration / (24 * 60 * 60));
					if (days > 1) {
						((TextView)view.findViewById(R.id.price)).setText(String.format(Statics.getText(context, R.raw.dictionary, "subscriptions_trial_last_x_day"), days));
					} else if (days == 1) {
						((TextView)view.findViewById(R.id.price)).setText(Statics.getText(context, R.raw.dictionary, "trial_last1"));
					} else {
						((TextView)view.findViewById(R.id.price)).setText(Statics.getText(context, R.raw.dictionary, "trial_last_less"));
					}
					GlowTextView btnCancelTrial = (GlowTextView)view.findViewById(R.id.subscription);
					btnCancelTrial.setText(Statics.getText(context, R.raw.dictionary, "detail_cancel_trial"));
					btnCancelTrial.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Checking the connection before confirming avoids starting a cancel
							// transaction that cannot reach the server.
							if (!PhoneUtils.hasInternetConnection(context)) {
								Messages.getInstance().showAlert((Activity)context, "err_no_net_offline");
								return;
							}
							Map<String, String> params = new HashMap<String, String>();
							params.put("PACKAGENAME", detailOf.name);
							// The first listener only dismisses the alert. The second one runs the
							// cancel. params supplies PACKAGENAME for the message text.
							Messages.getInstance().showAlert((Activity)context, "confirm_cancel_trial", false, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(android.content.DialogInterface dialog, int which) {
									dialog.dismiss();
								}}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(android.content.DialogInterface dialog, int which) {
										final ProgressDialog pd = new ProgressDialog(context);
										pd.setTitle(detailOf.name);
										pd.setMessage(String.format(Statics.getText(context, R.raw.dictionary, "subscriptions_loading_unsubscribing")));
										pd.setIndeterminate(true);
										// Not cancelable, so the user cannot leave while the
										// transaction thread is still running.
										pd.setCancelable(false);
										new Thread(new Runnable() {

											@Override
											public void run() {
												String profileId = ((MainActivity)context).getProfileId();
												BoAuthToken token = ((MainActivity)context).getToken();
												// A blocking server call, which is why it runs on
												// its own thread rather than in the click handler.
												boolean success = (DataServerCommunication.getInstance().createCancelTransaction(context, detailOf, profileId, token));
												
												if (success) {
													// Passing true makes the result dialog's OK button
													// skip the navigation to the package guides.
													displayDialog("cancel_trial_success", params, true, detailOf);
													MainActivity act = (MainActivity)context;
													// Re-initialises the subscriptions menu entry so it
													// shows the offer as cancelled.
													BoTopMenuElementExt menuElement = act.getHandlerGuideBarNavigation().findElementById("id_subscriptions");
													((MainActivity)context).initMenuElement (menuElement);
													BoLogVending.LogInAppVendingEvents (BoLogVending.VUT.UNSUBSCRIBE,
															"OPTOUT",
															detailOf.id,
															null,
															null,
															"premium".equalsIgnoreCase(detailOf.offer_type)?BoLogVending.VPT.pkgPREMIUM:BoLogVending.VPT.pkgTRIAL,
															String.valueOf(detailOf.subscription_remaining_duration) + "d");
												} else {
													displayDialog("cancel_trial_failed", params, true, detailOf);
													BoLogVending.LogInAppVendingErrors (
															null, 
															null, 
															(String)Messages.getInstance().getMessageByKey(context, "common_error", null).second,
															BoLogVending.VUT.UNSUBSCRIBE, 
															"OPTOUT", 
															detailOf.id,
															null,
															null,
															"premium".equalsIgnoreCase(detailOf.offer_type)?BoLogVending.VPT.pkgPREMIUM:BoLogVending.VPT.pkgTRIAL,
															String.valueOf(detailOf.subscription_remaining_duration) + "d");

												}
												// Dismissed after either outcome, so the modal
												// dialog never stays up.
												pd.dismiss();
											}
											
										}).start();
										// Shown on the UI thread right after the worker starts.
										// The worker dismisses it when done.
										pd.show();
									}}, params);
						}
					});
					// A trial that is already canceled keeps its remaining-days text but loses the
					// cancel button.
					if (offer.xStatus.equalsIgnoreCase("canceled")) {
						btnCancelTrial.setVisibility(View.GONE);
					}
				} else if (offer.offer_type.equals("free")) {
					final TextView title = (TextView)view.findViewById(R.id.title);
					final ViewTreeObserver vto = title.getViewTreeObserver();
					// Once laid out, cut the title to three lines with an ellipsis
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							final ViewTreeObserver obs = title.getViewTreeObserver();
							// The listener is removed first, so the setText below does not fire
							// this truncation again on the next layout pass.
							obs.removeGlobalOnLayoutListener(this);
							if (title.getLineCount() > 3) {
								// getLineEnd(2) is the end offset of the third line. Cutting three
								// characters earlier makes room for "...". For example, an end of
								// 120 keeps 117 characters plus the ellipsis.
								int lineEndIndex = title.getLayout().getLineEnd(2);
								final String text = title.getText().subSequence(0, lineEndIndex - 3) + "...";
								title.setText(text);
							}
						}
					});
					
					((TextView)view.findViewById(R.id.price)).setVisibility(View.GONE);
					// Free offers show no price, subscribe or preview control.
					view.findViewById(R.id.subscription).setVisibility(View.GONE);
					view.findViewById(R.id.preview).setVisibility(View.GONE);
					
				} else {
					if (detailOf.subscription_remaining_duration > 0) {
						// While paid time remains, the button becomes INVISIBLE rather than GONE,
						// so it still keeps its space in the layout. Only the days left are shown.
						view.findViewById(R.id.subscription).setVisibility(View.INVISIBLE);
						long days = (long)(offer.subscription_remaining_duration / (24 * 60 * 60));
						if (days > 1) {
							((TextView)view.findViewById(R.id.price)).setText(String.format(Statics.getText(context, R.raw.dictionary, "subscriptions_subscription_last_x_day"), days));
						} else if (days == 1) {
							((TextView)view.findViewById(R.id.price)).setText(Statics.getText(context, R.raw.dictionary, "subscription_last1"));
						} else {
							((TextView)view.findViewById(R.id.price)).setText(Statics.getText(context, R.raw.dictionary, "subscription_last_less"));
						}
					} else {
						((TextView)view.findViewById(R.id.price)).setText(Statics.getText(context, R.raw.dictionary, "subscriptions_subscribed"));
						GlowTextView btnSubscribe = (GlowTextView)view.findViewById(R.id.subscription);
						btnSubscribe.setText(String.format(Statics.getText(context, R.raw.dictionary, "detail_unsubscribe")));
						btnSubscribe.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!PhoneUtils.hasInternetConnection(context)) {
									Messages.getInstance().showAlert((Activity)context, "err_no_net_offline");
									return;
								}
								Map<String, String> params = new HashMap<String, String>();
								params.put("PACKAGENAME", detailOf.name);
								Messages.getInstance().showAlert((Activity)context, "confirm_unsub", false, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(android.content.DialogInterface dialog, int which) {
										dialog.dismiss();
									}}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											final ProgressDialog pd = new ProgressDialog(context);
											pd.setTitle(detailOf.name);
											pd.setMessage(String.format(Statics.getText(context, R.raw.dictionary, "subscriptions_loading_unsubscribing")));
											pd.setIndeterminate(true);
											pd.setCancelable(false);
											new Thread(new Runnable() {

												@Override
												public void run() {
													String profileId = ((MainActivity)context).getProfileId();
													BoAuthToken token = ((MainActivity)context).getToken();
													boolean success = (DataServerCommunication.getInstance().createCancelTransaction(context, detailOf, profileId, token));
													if (success) {
														// The two-argument form passes trial as false, so
														// the OK button reopens the package guides.
														displayDialog("unsub_success", params, detailOf);
														pd.dismiss();
														
														BoLogVending.LogInAppVendingEvents (BoLogVending.VUT.UNSUBSCRIBE,
																"OPTOUT",
																detailOf.id,
																null,
																null,
																"premium".equalsIgnoreCase(detailOf.offer_type)?BoLogVending.VPT.pkgPREMIUM:BoLogVending.VPT.pkgTRIAL,
																String.valueOf(detailOf.subscription_remaining_duration) + "d");
														
													} else {
														displayCommonErrorDialog();
														BoLogVending.LogInAppVendingErrors (
																null, 
																null, 
																(String)Messages.getInstance().getMessageByKey(context, "common_error", null).second,
																BoLogVending.VUT.UNSUBSCRIBE, 
																"OPTOUT", 
																detailOf.id,
																null,
																null,
																"premium".equalsIgnoreCase(detailOf.offer_type)?BoLogVending.VPT.pkgPREMIUM:BoLogVending.VPT.pkgTRIAL,
																String.valueOf(detailOf.subscription_remaining_duration) + "d");

													}
													pd.dismiss();
												}
												
											}).start();
											pd.show();
										}}, params);
							}
						});
					}
				}
			} else {
				// Unsubscribed trials show an empty price. Other offer types show the monthly
				// price. Both hand the offer to ShopUtils to subscribe.
				if (detailOf.offer_type.equals("trial")) {
					final GlowTextView btnSubscribeTrial = (GlowTextView)view.findViewById(R.id.subscription);
					btnSubscribeTrial.setText(Statics.getText(context, R.raw.dictionary, "detail_subscribe_trial"));
					((TextView)view.findViewById(R.id.price)).setText("");
					btnSubscribeTrial.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ShopUtils.subscribe2Package(MainActivity.getInstance(), detailOf);
						}
					});
				} else {
					final GlowTextView btnSubscribe = (GlowTextView)view.findViewById(R.id.subscription);
					btnSubscribe.setText(Statics.getText(context, R.raw.dictionary, "detail_subscribe"));
					((TextView)view.findViewById(R.id.price)).setText(String.format(Statics.getText(context, R.raw.dictionary, "fmt_money_per_month"), detailOf.price));
					btnSubscribe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ShopUtils.subscribe2Package(MainActivity.getInstance(), detailOf);
						}
					});
				}
			}			
		}
	}
	
	/**
	 * Shorthand for a non-trial result dialog, whose OK button reopens the package guides.
	 */
	public static void displayDialog(String messageKey, Map<String, String> params, BoOffer detailOf) {
		displayDialog(messageKey, params, false, detailOf);
	}
	
	public static void displayDialog(String messageKey, Map<String, String> params, boolean trial, final BoOffer detailOf) {
		Messages.getInstance().showAlert(MainActivity.getInstance(), 
				messageKey, false, new DialogInterface.OnClickListener () {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Trial results only close the alert. Other results first open the package
					// detail guide at level 0 and then the package item guide at level 1.
					if (!trial) {
						final Pair<String, Serializable> param = new Pair<String, Serializable>("offer", detailOf);
				        ServicePopulator sp = new ServicePopulator(MainActivity.getInstance(), PackageDetailHandler.class.getName(), true, param);
				        MainActivity.getInstance().showNextGuide(false, 0, 0, sp);
				        Runnable r = new Runnable () {
							@Override
							public void run() {
						        ServicePopulator sp = new ServicePopulator(MainActivity.getInstance(), PackageItemHandler.class.getName(), false, param);
						        MainActivity.getInstance().showNextGuide(false, 1, 0, sp);
							}
				        };
				        (new Handler()).postDelayed(r, 500);
					}
				}}, null, params);
	}
	
	public static void displayCommonErrorDialog() {
		Messages.getInstance().showAlert(MainActivity.getInstance(), "common_error");
	}
	

	protected void setThumbnailPack(String thumbnailId) {
		// The URL is built from the id, and the logo shows R.drawable.thumbnail_big until the
		// image loads or if it fails.
		String url = BackendUtils.getThumbnailPackImageUrl(thumbnailId);
		Log.d(TAG + "Logo url", url);
		UrlImageViewHelper.setUrlDrawable((ImageView)view.findViewById(R.id.logo), url, R.drawable.thumbnail_big);
	}
}
