/*
 * Builds and drives one shared ringtone detail screen. The screen is a sliding page with a top bar
 * (back button and name), a cover image, a playback strip (play/stop button, position knob,
 * remaining seconds) and a redeem bar that shows a point price as digit images. setRingtone or
 * getLayout builds the views once, and setRingtone then fills them from a RingtoneRecord through
 * updateProperty. Tapping play hands the record to the inner Player on a background task. Player
 * streams it through MediaPlayer and reports play, ticks, stop and failure to a
 * PlayerEventListener, which moves each update onto the UI thread and forwards progress, error,
 * back and redeem events to the host's EventDelegate.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.RingtoneRecord;
import com.torrobex.sdk.utility.L;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;

public class RingtoneDetailPage {
    /**
     * Shared instance, created lazily by getInstance and cleared by fini.
     */
    private static RingtoneDetailPage mInstance = null;

    /**
     * Only the Context passed on the call that creates the instance is kept; later calls return
     * the existing page and ignore ctx until fini clears it.
     */
    public static RingtoneDetailPage getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new RingtoneDetailPage(ctx);
        }

        return mInstance;
    }

    /**
     * Drops the shared reference so the next getInstance builds a fresh page with its own Player
     * and views. The current Player's MediaPlayer is not touched here; releaseResource is the call
     * that frees it.
     */
    public static void fini() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * mListener is already set when the Player is built here, because Java runs field
     * initializers, including the anonymous listener declared below, before the constructor body.
     */
    private RingtoneDetailPage(Context ctx) {
        mContext = ctx;
        mPlayer = new Player(mListener);
    }

    /**
     * Builds the view tree at most once; the null check makes repeated calls from setRingtone and
     * getLayout no-ops. mLayout must be assigned before buildRingtoneDetail runs, since that
     * method adds every child view to it.
     */
    private void buildLayout() {
        if (mLayout != null) {
            return;
        }

        LayoutManager lm = LayoutManager.getInstance();

        LayoutParams layoutParams = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        {
            final int BACKGROUND_COLOR = 0xFF323232;

            mLayout = new SlidingPage(
                mContext,
                lm.getMetric(LayoutManager.LayoutID.BODY_WIDTH),
                lm.getMetric(LayoutManager.LayoutID.BODY_HEIGHT),
                SlidingPage.Orientation.HORIZONTAL);

            mLayout.setBackgroundColor(BACKGROUND_COLOR);
            mLayout.setLayoutParams(layoutParams);
        }

        buildRingtoneDetail();
    }

    public void setDelegate(EventDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Builds the views if needed, because updateProperty writes straight into them. The record is
     * stored before the views are filled, so later play, refresh and redeem taps all read this
     * record.
     */
    public void setRingtone(RingtoneRecord rr) {
        buildLayout();

        mRingtoneRecord = rr;
        updateProperty(rr);
    }

    /**
     * Stop playing music if it is playing.
     */
    public void stop() {
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
    }

    /**
     * Return the detail page layout.
     *
     * @return the layout of ringtone detail.
     */
    public RelativeLayout getLayout() {
        buildLayout();
        return mLayout;
    }

    /**
     * After release the MediaPlayer can no longer be used, so this belongs at the end of the
     * page's life rather than between ringtones.
     */
    public void releaseResource() {
        mPlayer.release();
    }

    /* Private method */
    private void onPlayPause() {
        // A tap while playing stops at once on the UI thread. Otherwise it shows progress and
        // starts playback on a background task, because MediaPlayer.prepare blocks until the
        // stream is ready. The progress indicator is hidden again by the listener's onPlay, onStop
        // or onFail.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        } else {
            if (mDelegate != null) {
                mDelegate.onShowProgress();
            }

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Uses whatever record is current when the task runs; setRingtone must have
                    // been called first, since play reads the record's MP3 location.
                    mPlayer.play(mRingtoneRecord);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Callbacks from Player. onPlay and onFail arrive on the AsyncTask worker thread, onTimeUpdate
     * on the thread behind Player's Handler, and onStop on whichever thread called Player.stop, so
     * every implementation posts its view work with runOnUiThread.
     */
    private interface PlayerEventListener {
        public void onPlay(RingtoneRecord r);
        public void onTimeUpdate(final int totalTime, final int currentTime);
        public void onStop();
        public void onFail(RingtoneRecord r);
    }

    /**
     * The single listener handed to Player. Each method returns quietly when there is no Context;
     * otherwise it casts the Context to Activity, so the page must have been created with an
     * Activity.
     */
    private PlayerEventListener mListener = new PlayerEventListener() {
        @Override
        public void onTimeUpdate(final int totalTime, final int currentTime) {
            if (mContext == null) {
                return;
            }

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Remaining seconds are shown as 00:SS; for example, totalTime 30 and
                    // currentTime 12 give 00:18, and the knob moves to 12/30 = 0.4 of its track.
                    // Values of 100 or more print three digits after the colon.
                    mRemaining.setText(String.format("00:%02d", (totalTime - currentTime)));
                    updatePosition(currentTime / (double)totalTime);

                }
            });
        }

        @Override
        public void onStop() {
            if (mContext == null) {
                return;
            }

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AssetsManager am = AssetsManager.getInstance();

                    // Restores the idle display, with the name, the full length in the remaining
                    // label and the knob at the start, then switches the button back to the play
                    // icon.
                    updateProperty(mRingtoneRecord);
                    mPlayPause.setImageDrawable(am.getThemeDrawable("btn_play_nm.png"));

                    if (mDelegate != null) {
                        mDelegate.onHideProgress();
                    }
                }
            });
        }

        @Override
        public void onPlay(RingtoneRecord r) {
            if (mContext == null) {
                return;
            }

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AssetsManager am = AssetsManager.getInstance();

                    // Shows the stop icon so the button matches the isPlaying check that
                    // onPlayPause and the touch listener use to pick their action and pressed
                    // image.
                    mPlayPause.setImageDrawable(am.getThemeDrawable("btn_stop_nm.png"));

                    if (mDelegate != null) {
                        mDelegate.onHideProgress();
                    }
                }
            });
        }

        @Override
        public void onFail(RingtoneRecord r) {
            if (mContext == null) {
                return;
            }

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calls this listener's own onStop, which posts one more UI task that resets
                    // the display and icon. The failed attempt never reached the point where
                    // Player would report a stop for it.
                    onStop();

                    if (mDelegate != null) {
                        mDelegate.onHideProgress();
                        // After progress is hidden, the host is told the stream could not be
                        // played.
                        mDelegate.showStreamingError();
                    }
                }
            });
        }
    };

    /**
     * Wraps one MediaPlayer that is reset and reused for every ringtone. mPlaying is the only
     * state isPlaying reports and is set just after start succeeds; while it is true, a Handler
     * ticker reports the position every mUpdateInterval milliseconds.
     */
    private class Player {
        /**
         * Record now playing, or null while idle; the ticker reads its length as the total time.
         */
        private RingtoneRecord mRingtone;
        private MediaPlayer mPlayer;
        private boolean mPlaying;
        private PlayerEventListener mListener;

        /**
         * new Handler() binds to the Looper of the thread that constructs the Player, so every
         * tick and reschedule runs on that thread.
         */
        private Handler mHandler;
        private long mUpdateInterval;
        /**
         * Reschedules itself before reporting, so it keeps firing once per interval until stop
         * clears mPlaying or removes the pending callback. The position is turned from
         * milliseconds into whole seconds, so 12750 ms gives 12.
         */
        private Runnable mUpdateTime = new Runnable() {
            @Override
            public void run() {
                if (mPlaying) {
                    mHandler.postDelayed(mUpdateTime, mUpdateInterval);

                    if (mListener != null) {
                        mListener.onTimeUpdate(
                            mRingtone.getLength(),
                            (int)Math.floor(mPlayer.getCurrentPosition() / 1000));
                    }
                }
            }
        };
        public Player(PlayerEventListener listener) {
            mHandler = new Handler();
            mPlaying = false;
            mListener = listener;
            mPlayer = new MediaPlayer();
            // When a track ends on its own, stop resets the player and fires onStop, which
            // restores the idle display and play icon.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stop();
                }
            });
            // Ticker period in milliseconds, so the remaining label and knob update about twice a
            // second.
            mUpdateInterval = 500;
        }

        /**
         * A no-op when idle, so onStop is reported at most once per playback. reset puts the
         * MediaPlayer back in its idle state. removeCallbacks drops a pending tick, and clearing
         * mPlaying stops a tick that is already running from scheduling another.
         */
        public void stop() {
            if (!mPlaying) {
                return;
            }

            mPlayer.reset();
            mPlaying = false;
            mRingtone = null;

            if (mListener != null) {
                mListener.onStop();
            }

            mHandler.removeCallbacks(mUpdateTime);
        }

        public void play(RingtoneRecord r) {
            // Ends any current track first, so its onStop is reported before this track's onPlay
            // and the player starts again from reset.
            stop();

            try {
                // The stream type is set before prepare, so playback follows the music volume
                // stream.
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(r.getMP3());
                // Blocking prepare of the stream; this call is the reason play is only invoked
                // from a background task.
                mPlayer.prepare();
                mPlayer.start();
                // State is committed only after start succeeds, so any exception thrown earlier
                // leaves the Player idle, with mPlaying false.
                mPlaying = true;
                mRingtone = r;

                if (mListener != null) {
                    mListener.onPlay(r);
                }

                // Starts the position ticker; the first report arrives one interval after start.
                mHandler.postDelayed(mUpdateTime, mUpdateInterval);
            } catch (Exception e) {
                L.d("Catch exception while playing music : %s", e.toString());
                // Back to idle, so the next setDataSource is allowed.
                mPlayer.reset();
                if (mListener != null) {
                    mListener.onFail(r);
                }
            }
        }

        public boolean isPlaying() {
            return mPlaying;
        }

        public void release() {
            if (mPlayer != null) {
                mPlayer.release();
            }
        }
    }

    /**
     * Creates every child view and adds four of them to mLayout: the nav bar, the image, the
     * control strip and the redeem bar. Sizes and margins come from LayoutManager metrics and
     * drawables from AssetsManager theme files. Views that later change are kept in fields for
     * updateProperty and the listeners; the rest stay local.
     */
    private void buildRingtoneDetail() {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        /* Top navigation bar */
        LayoutParams navParams;
        RelativeLayout nav;
        {
            navParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_HEIGHT));
            navParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            nav = new RelativeLayout(mContext);
            nav.setBackgroundDrawable(am.getThemeDrawable("blue_top_nav.9.png"));
            nav.setLayoutParams(navParams);
        }

        /* Back button */
        LayoutParams backButtonParams;
        ImageButton backButton;
        {
            backButtonParams = new LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_WIDTH),
                lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_HEIGHT));
            backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            backButtonParams.leftMargin = lm.getMetric(
                LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_LEFT_MARGIN);
            backButtonParams.topMargin = lm.getMetric(
                LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_TOP_MARGIN);

            backButton = new ImageButton(mContext);
            backButton.setBackgroundColor(Color.TRANSPARENT);
            backButton.setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
            backButton.setPadding(0, 0, 0, 0);
            backButton.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            backButton.setLayoutParams(backButtonParams);

            // Swaps to the pressed image on down and back on up or cancel. Returning false leaves
            // the event unconsumed, so the click listener below still fires.
            backButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageButton)v).setImageDrawable(
                            am.getThemeDrawable("btn_back_at.png"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageButton)v).setImageDrawable(
                            am.getThemeDrawable("btn_back_nm.png"));
                    }
                    return false;
                }
            });

            // Leaving the page is left entirely to the host through onBack.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onBack();
                    }
                }
            });
            nav.addView(backButton);
        }

        /* Ringtone name */
        LayoutParams nameParams;
        {
            final int RINGTONE_NAME_COLOR = 0xFFFFFFFF;

            nameParams = new LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_NAME_MAX_WIDTH),
                LayoutParams.WRAP_CONTENT);
            // Centred in the nav bar with a fixed maximum width; a longer name is cut to one line
            // with an ellipsis at the end.
            nameParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mName = new TextView(mContext);
            mName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mName.setSingleLine(true);
            mName.setEllipsize(TruncateAt.END);
            mName.setTextColor(RINGTONE_NAME_COLOR);
            mName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_NAME_TEXT_SIZE));
            mName.setLayoutParams(nameParams);
            nav.addView(mName);
        }

        /* Ringtone image */
        LayoutParams imageParams;
        {
            // The image fills the height left between its top margin and the control strip and
            // redeem bar stacked at the bottom. For example, body 800, margin 100, control 150 and
            // redeem 120 give 430.
            int imageHeigt =
                lm.getMetric(LayoutManager.LayoutID.BODY_HEIGHT) -
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_IMAGE_TOP_MARGIN) -
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_LAYOUT_HEIGHT) -
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_LAYOUT_HEIGHT);

            imageParams = new LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_IMAGE_WIDTH),
                imageHeigt);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageParams.topMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_IMAGE_TOP_MARGIN);

            mImage = new ImageView(mContext);
            mImage.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            mImage.setLayoutParams(imageParams);
            mImage.setOnClickListener(null);
        }

        /* Detail control layout */
        LayoutParams controlLayoutParams;
        RelativeLayout controlLayout;
        {
            final int BACKGROUND_COLOR = 0xFF323232;

            controlLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_LAYOUT_HEIGHT));
            controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            controlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The bottom margin equals the redeem bar's height, so the strip sits directly on top
            // of that bar, which is itself aligned to the parent's bottom.
            controlLayoutParams.bottomMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_LAYOUT_HEIGHT);

            controlLayout = new RelativeLayout(mContext);
            controlLayout.setBackgroundColor(BACKGROUND_COLOR);
            controlLayout.setLayoutParams(controlLayoutParams);
        }

        /* Play / Pause button */
        LayoutParams playPauseParams;
        {
            playPauseParams = new LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_PLAY_PAUSE_SIZE),
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_PLAY_PAUSE_SIZE));
            playPauseParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            playPauseParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            playPauseParams.leftMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_PLAY_PAUSE_LEFT_MARGIN);
            playPauseParams.bottomMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_PLAY_PAUSE_BOTTOM_MARGIN);

            mPlayPause = new ImageButton(mContext);
            mPlayPause.setBackgroundColor(Color.TRANSPARENT);
            mPlayPause.setImageDrawable(am.getThemeDrawable("btn_play_nm.png"));
            mPlayPause.setPadding(0, 0, 0, 0);
            mPlayPause.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            mPlayPause.setLayoutParams(playPauseParams);
            // The pressed image follows the current state: stop art while playing, play art while
            // idle. Returning false keeps the click listener below working.
            mPlayPause.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mPlayer.isPlaying()) {
                            mPlayPause.setImageDrawable(am.getThemeDrawable("btn_stop_at.png"));
                        } else {
                            mPlayPause.setImageDrawable(am.getThemeDrawable("btn_play_at.png"));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (mPlayer.isPlaying()) {
                            mPlayPause.setImageDrawable(am.getThemeDrawable("btn_stop_nm.png"));
                        } else {
                            mPlayPause.setImageDrawable(am.getThemeDrawable("btn_play_nm.png"));
                        }
                    }
                    return false;
                }
            });

            mPlayPause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayPause();
                }
            });
            controlLayout.addView(mPlayPause);
        }

        /* Ringtone length bar */
        LayoutParams lengthParams;
        {
            lengthParams = new LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_LENGTH_WIDTH),
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_LENGTH_HEIGHT));
            lengthParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lengthParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lengthParams.leftMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_LENGTH_LEFT_MARGIN);
            lengthParams.bottomMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_LENGTH_BOTTOM_MARGIN);

            ImageView length = new ImageView(mContext);
            length.setImageDrawable(am.getThemeDrawable("music_control.9.png"));
            length.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            length.setLayoutParams(lengthParams);
            controlLayout.addView(length);
        }

        /* Ringtone position bar */
        LayoutParams positionParams;
        {
            positionParams = new LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_POSITION_SIZE),
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_POSITION_SIZE));
            positionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            positionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The knob starts at the START margin; updatePosition later slides it between that
            // margin and the END margin.
            positionParams.leftMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_POSITION_LEFT_MARGIN_START);
            positionParams.bottomMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_POSITION_BOTTOM_MARGIN);

            mPosition = new ImageView(mContext);
            mPosition.setImageDrawable(am.getThemeDrawable("musi_ccontrol_circle.png"));
            mPosition.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            mPosition.setLayoutParams(positionParams);
            controlLayout.addView(mPosition);
        }

        /* Ringtone remaining time */
        LayoutParams remainingParams;
        {
            final int REMAINING_COLOR = 0xFF179DEB;

            remainingParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
            remainingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            remainingParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            remainingParams.leftMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_REMAINING_LEFT_MARGIN);
            remainingParams.bottomMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_REMAINING_BOTTOM_MARGIN);

            mRemaining = new TextView(mContext);
            mRemaining.setIncludeFontPadding(false);
            mRemaining.setTextColor(REMAINING_COLOR);
            mRemaining.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(
                    LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_REMAINING_TEXT_SIZE));
            mRemaining.setLayoutParams(remainingParams);
            controlLayout.addView(mRemaining);
        }

        /* Hint about auer music */
        LayoutParams auerMusicHintParams;
        TextView auerMusicHint;
        {
            auerMusicHintParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
            auerMusicHintParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            auerMusicHintParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            auerMusicHintParams.topMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_AUER_HINT_TOP_MARGIN);
            auerMusicHintParams.rightMargin = lm.getMetric(
                LayoutManager.LayoutID.RINGTONE_DETAIL_AUER_HINT_RIGHT_MARGIN);

            auerMusicHint = new TextView(mContext);
            auerMusicHint.setText("本音樂內容由奧爾資訊授權提供");
            auerMusicHint.setTextColor(Color.parseColor("#a1a1a1"));
            auerMusicHint.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(
                    LayoutManager.LayoutID.RINGTONE_DETAIL_AUER_HINT_TEXT_SIZE));
            auerMusicHint.setLayoutParams(auerMusicHintParams);
            controlLayout.addView(auerMusicHint);
        }

        /* Redeem button */
        LayoutParams redeemLayoutParams;
        {
            redeemLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_LAYOUT_HEIGHT));
            // Full-width bar at the very bottom. Its height is also subtracted from the image
            // height and used as the control strip's bottom margin.
            redeemLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            mRedeemLayout = new RelativeLayout(mContext);
            mRedeemLayout.setBackgroundDrawable(am.getThemeDrawable("btn_redeem_nm.png"));
            mRedeemLayout.setLayoutParams(redeemLayoutParams);

            int POINTS_WIDTH =
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS_WIDTH);
            int POINTS_HEIGHT =
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS_HEIGHT);
            int POINTS_LEFT_MARGIN =
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS_LEFT_MARGIN);

            // Digit slots are laid out from the right edge. mD0 holds the ones digit nearest the
            // edge, and each higher digit sits one digit width plus one gap further left.
            int d0RightMargin = 0;
            int d1RightMargin = 0;
            int d2RightMargin = 0;
            int d3RightMargin = 0;

            LayoutParams d0Params =
                new LayoutParams(POINTS_WIDTH, POINTS_HEIGHT);
            d0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d0Params.addRule(RelativeLayout.CENTER_VERTICAL);

            mD0 = new ImageView(mContext);
            mD0.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);

            LayoutParams d1Params =
                new LayoutParams(POINTS_WIDTH, POINTS_HEIGHT);
            d1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d1Params.addRule(RelativeLayout.CENTER_VERTICAL);

            mD1 = new ImageView(mContext);
            mD1.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);

            LayoutParams d2Params =
                new LayoutParams(POINTS_WIDTH, POINTS_HEIGHT);
            d2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d2Params.addRule(RelativeLayout.CENTER_VERTICAL);

            mD2 = new ImageView(mContext);
            mD2.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);

            LayoutParams d3Params =
                new LayoutParams(POINTS_WIDTH, POINTS_HEIGHT);
            d3Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d3Params.addRule(RelativeLayout.CENTER_VERTICAL);

            mD3 = new ImageView(mContext);
            mD3.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);

            d0RightMargin = lm.getMetric(
                    LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS2_RIGHT_MARGIN);
            // For example, start margin 30, width 20 and gap 4 give right margins of 30, 54, 78
            // and 102. These are only starting values; updateProperty recomputes them for the
            // actual number of digits.
            d1RightMargin = d0RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;
            d2RightMargin = d1RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;
            d3RightMargin = d2RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;

            d0Params.rightMargin = d0RightMargin;
            d1Params.rightMargin = d1RightMargin;
            d2Params.rightMargin = d2RightMargin;
            d3Params.rightMargin = d3RightMargin;

            mD0.setLayoutParams(d0Params);
            mD1.setLayoutParams(d1Params);
            mD2.setLayoutParams(d2Params);
            mD3.setLayoutParams(d3Params);

            mRedeemLayout.addView(mD0);
            mRedeemLayout.addView(mD1);
            mRedeemLayout.addView(mD2);
            mRedeemLayout.addView(mD3);
        }

        mLayout.addView(nav);
        mLayout.addView(mImage);
        mLayout.addView(controlLayout);
        mLayout.addView(mRedeemLayout);

        CornerMaskHelper.applyCornerMask(mContext, mLayout);
    }

    /**
     * Re-reads the current record into the views. It needs a prior setRingtone, since
     * updateProperty reads the record's fields and the views built by buildLayout.
     */
    public void refresh() {
        updateProperty(mRingtoneRecord);
    }

    /**
     * Return true if the ringtone is downloaded in local storage.
     *
     * @param r ringtone record.
     * @return true if the ringtone is downloaded in local storage.
     */
    private boolean ringtoneDownloaded(RingtoneRecord r) {
        // Looks for a file at the external storage root plus /media/audio/ringtones/ plus the
        // record's name plus .mp3. The name is used as-is, so a match needs a file saved under
        // exactly that name.
        final String RINGTONE_FOLDER = "/media/audio/ringtones/";
        String extRoot = Environment.getExternalStorageDirectory().getPath();
        String RT_FILE_PATH = extRoot + RINGTONE_FOLDER + r.getName() + ".mp3";
        File rtFile = new File(RT_FILE_PATH);

        return rtFile.exists();
    }

    /**
     * Writes one record into the views and resets the playback display to the start. The redeem
     * bar then takes one of two modes: if the MP3 exists locally, the digits are hidden and a tap
     * reports onAlreadyRedeem; otherwise the price is drawn as one to four digit images and a tap
     * calls onRedeem. Each call replaces the bar's touch and click listeners, so only the latest
     * mode is active.
     */
    private void updateProperty(RingtoneRecord rr) {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        // Name
        mName.setText(rr.getName());

        // Image
        UrlImageViewHelper.setUrlDrawable(mImage, rr.getImage(), am.getThemeDrawable("music_page_load.jpg"), null);

        // Remaining time
        mRemaining.setText(String.format("00:%02d", rr.getLength()));

        // Update position bar
        updatePosition(0); // 0%

        // Download state wins over price: a ringtone already on storage shows no digits, whatever
        // getPoints returns.
        if (ringtoneDownloaded(rr)) {
            mD0.setVisibility(View.GONE);
            mD1.setVisibility(View.GONE);
            mD2.setVisibility(View.GONE);
            mD3.setVisibility(View.GONE);

            mRedeemLayout.setBackgroundDrawable(am.getThemeDrawable("btn_music_download_nm.png"));
            mRedeemLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mRedeemLayout.setBackgroundDrawable(
                            am.getThemeDrawable("btn_music_download_at.png"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        mRedeemLayout.setBackgroundDrawable(
                            am.getThemeDrawable("btn_music_download_nm.png"));
                    }
                    return false;
                }
            });
            mRedeemLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onAlreadyRedeem();
                    }
                }
            });
        } else {
            /* Setting remaining points */
            int points = rr.getPoints();
            // Splits points into decimal digits; for example, 1234 gives d0 4, d1 3, d2 2 and d3
            // 1. d3 is not reduced modulo 10, so it holds everything from the thousands up, such
            // as 12 for 12345.
            int d0 = points % 10;
            int d1 = (int)Math.floor((points / 10.0f)) % 10;
            int d2 = (int)Math.floor((points / 100.0f)) % 10;
            int d3 = (int)Math.floor((points / 1000.0f));

            // These are the RelativeLayout params given to each digit in buildRingtoneDetail; they
            // are edited in place and set again below.
            LayoutParams d0Params = (LayoutParams)mD0.getLayoutParams();
            LayoutParams d1Params = (LayoutParams)mD1.getLayoutParams();
            LayoutParams d2Params = (LayoutParams)mD2.getLayoutParams();
            LayoutParams d3Params = (LayoutParams)mD3.getLayoutParams();

            final int POINTS_WIDTH =
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS_WIDTH);
            final int POINTS_LEFT_MARGIN =
                lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS_LEFT_MARGIN);
            int d0RightMargin = 0;
            int d1RightMargin = 0;
            int d2RightMargin = 0;
            int d3RightMargin = 0;

            // Hide digits left over from a previously shown ringtone
            mD0.setVisibility(View.GONE);
            mD1.setVisibility(View.GONE);
            mD2.setVisibility(View.GONE);
            mD3.setVisibility(View.GONE);

            // The number of digits picks the starting right margin and the visible slots. For
            // example, 45 takes the two-digit branch with the POINTS2 margin, mD0 shows 5 and mD1
            // shows 4, and mD2 and mD3 stay hidden. Values below 10, including 0, show a single
            // digit.
            if (points >= 1000) {
                d0RightMargin = lm.getMetric(
                    LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS4_RIGHT_MARGIN);
                d1RightMargin = d0RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;
                d2RightMargin = d1RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;
                d3RightMargin = d2RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;

                mD0.setVisibility(View.VISIBLE);
                mD1.setVisibility(View.VISIBLE);
                mD2.setVisibility(View.VISIBLE);
                mD3.setVisibility(View.VISIBLE);
                mD0.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
                mD1.setImageDrawable(am.getThemeDrawable("nb_" + d1 + ".png"));
                mD2.setImageDrawable(am.getThemeDrawable("nb_" + d2 + ".png"));
                mD3.setImageDrawable(am.getThemeDrawable("nb_" + d3 + ".png"));
            } else if (points >= 100) {
                d0RightMargin = lm.getMetric(
                    LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS3_RIGHT_MARGIN);
                d1RightMargin = d0RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;
                d2RightMargin = d1RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;

                mD0.setVisibility(View.VISIBLE);
                mD1.setVisibility(View.VISIBLE);
                mD2.setVisibility(View.VISIBLE);
                mD0.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
                mD1.setImageDrawable(am.getThemeDrawable("nb_" + d1 + ".png"));
                mD2.setImageDrawable(am.getThemeDrawable("nb_" + d2 + ".png"));
            } else if (points >= 10) {
                d0RightMargin = lm.getMetric(
                    LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS2_RIGHT_MARGIN);
                d1RightMargin = d0RightMargin + POINTS_WIDTH + POINTS_LEFT_MARGIN;

                mD0.setVisibility(View.VISIBLE);
                mD1.setVisibility(View.VISIBLE);
                mD0.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
                mD1.setImageDrawable(am.getThemeDrawable("nb_" + d1 + ".png"));
            } else {
                d0RightMargin = lm.getMetric(
                    LayoutManager.LayoutID.RINGTONE_DETAIL_REDEEM_POINTS1_RIGHT_MARGIN);

                mD0.setVisibility(View.VISIBLE);
                mD0.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
            }

            // Slots left hidden keep a margin of 0; they take no space because they are GONE.
            d0Params.rightMargin = d0RightMargin;
            d1Params.rightMargin = d1RightMargin;
            d2Params.rightMargin = d2RightMargin;
            d3Params.rightMargin = d3RightMargin;

            // Setting the params again makes each digit view lay out with its new margin.
            mD0.setLayoutParams(d0Params);
            mD1.setLayoutParams(d1Params);
            mD2.setLayoutParams(d2Params);
            mD3.setLayoutParams(d3Params);

            mRedeemLayout.setBackgroundDrawable(am.getThemeDrawable("btn_redeem_nm.png"));
            mRedeemLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mRedeemLayout.setBackgroundDrawable(
                            am.getThemeDrawable("btn_redeem_at.png"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        mRedeemLayout.setBackgroundDrawable(
                            am.getThemeDrawable("btn_redeem_nm.png"));
                    }
                    return false;
                }
            });
            mRedeemLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mRingtoneRecord at tap time, which is the record last given to
                    // setRingtone.
                    if (mDelegate != null && mRingtoneRecord != null) {
                        mDelegate.onRedeem(mRingtoneRecord);
                    }
                }
            });
        }
    }

    /**
     * Moves the knob by linear interpolation between the START and END left margins: ratio 0 puts
     * it at START and 1 at END. For example, START 10, END 110 and ratio 0.25 give floor(7.5 +
     * 27.5) = 35. The margin is written into the knob's existing params object.
     */
    private void updatePosition(double ratio) {
        LayoutManager lm = LayoutManager.getInstance();

        LayoutParams positionParams = (LayoutParams)mPosition.getLayoutParams();
        int left =
            lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_POSITION_LEFT_MARGIN_START);
        int right =
            lm.getMetric(LayoutManager.LayoutID.RINGTONE_DETAIL_CONTROL_POSITION_LEFT_MARGIN_END);

        positionParams.leftMargin =
            (int)Math.floor(left * (1.0 - ratio) + right * ratio);
    }

    /* Private fields */
    private Player mPlayer;
    /**
     * Must be an Activity, because every listener callback casts it to post work with
     * runOnUiThread.
     */
    private Context mContext;
    /**
     * The SlidingPage root; null until buildLayout runs, after which it never changes.
     */
    private RelativeLayout mLayout;
    /**
     * Current record, read by play, refresh, the stop callback and the redeem tap.
     */
    private RingtoneRecord mRingtoneRecord;
    /**
     * May be null; every use in this class checks it first.
     */
    private EventDelegate mDelegate;

    private TextView mName;
    private TextView mRemaining;
    private ImageView mImage;
    private ImageButton mPlayPause;
    private ImageView mPosition;
    private RelativeLayout mRedeemLayout;
    /**
     * Price digit slots from right to left: mD0 ones, mD1 tens, mD2 hundreds and mD3 thousands and
     * above.
     */
    private ImageView mD0;
    private ImageView mD1;
    private ImageView mD2;
    private ImageView mD3;

    /**
     * Implemented by the host screen. onShowProgress comes before each play attempt;
     * onHideProgress follows once playback starts, stops or fails, and showStreamingError follows
     * a failure. onRedeem receives the current record, while onAlreadyRedeem fires for a ringtone
     * already in local storage.
     */
    public interface EventDelegate {
        public void onBack();
        public void onRedeem(RingtoneRecord r);
        public void onAlreadyRedeem();
        public void onShowProgress();
        public void onHideProgress();
        public void showStreamingError();
    }
}
