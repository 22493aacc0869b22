/*
 * Wraps the native "MobiSourceJni" media source for Java callers. The constructor creates the
 * native object, and the control methods pass mNativeContext to the matching native call. Native
 * code reports events through postEventFromNative, which hands them to HandleEvent. HandleEvent
 * turns the integer codes into enum values and event objects and sends those to the registered
 * OnEventListener. Status updates are also stored in mStatus. The library is loaded in the static
 * block before any native method runs, and setEventListener must be called before the native side
 * posts events.
 */
package com.telvinex.symerex;

import android.content.Context;
import android.util.Log;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.Config;

public class osmpSourceMobi {
	private static final String TAG = "@@@osmpSourceMobi.java";

	private static int				EVT_RendVideoBuffer             = 0x0001;
	private static int				EVT_RendAudioBuffer             = 0x000a;

	private static int				EVT_RendAudio_Run               = 0x000b;
	private static int				EVT_RendAudio_Pause             = 0x000c;
	private static int				EVT_RendAudio_Stop              = 0x000d;
	private static int				EVT_RendAudio_Flush             = 0x000e;

	private static int				EVT_PARAM_T_Audio               = 0X7D1;
	private static int				EVT_PARAM_T_Video               = 0X7D2;
	public static int				EVT_PARAM_T_Event               = 0X7D3;
	private static int				EVT_PARAM_T_Audio_Codec         = 0X7D4;
	private static int				EVT_PARAM_AudioEffect           = 0X0BB9;

	static {
		// Runs once when the class is initialised, so every native method below is bound before
		// the constructor or a static native can call it.
		AndroidUtil.loadLibrary("MobiSourceJni");
	}

	/**
	 * Native handle passed as the first argument to each instance native call; it starts at 0 and
	 * getContext returns it as is.
	 */
	public long				mNativeContext                  = 0;

	public osmpSourceMobi(Context ctx, String strName, long lFlag) {
		String strLibPath = AndroidUtil.getLibPath(ctx);
		String strDataPath = AndroidUtil.getDataPath();

		// "files/" is appended directly, so no separator is inserted between it and getDataPath's
		// result.
		strDataPath += "files/";
		nativeCreate(strLibPath, strDataPath, lFlag);
	}

	public static void debugMsg(final String text) {
		// Output goes to the debug log only when Config.DEBUG is set; event constructors use this
		// to trace what native code sent.
		if (Config.DEBUG) {
			Log.d(TAG, text);
		}
	}

	public long open() {
		return 0;
	}

	public long openUrl(String url, int Flag) {
		return nativeOpen(mNativeContext, url, Flag);
	}

	public long close() {
		Log.v(TAG, "close");
		return 0;
	}

	public int run() {
		return nativeRun(mNativeContext);
	}

	public int stop() {
		return nativeStop(mNativeContext);
	}

	public int flush() {
		return 0;
	}

	public int pause() {
		return 0;
	}

	public int getDuration() {
		int iDur = nativeGetDuration(mNativeContext);

		// A negative native result is reported as 0, so -1 becomes 0 while 5000 is returned
		// unchanged.
		if (iDur < 0)
			return 0;

		return iDur;
	}

	public int unInit() {
		// The native long result is cast to int, which keeps only its low 32 bits.
		return (int) nativeDestroy(mNativeContext);
	}

	public int setPos(int iPos) {
		return nativeSetPos(mNativeContext, iPos);
	}

	public Object getParam(int iID) {
		return 0;
	}

	public int setParam(int iID, long iParam) {
		return nativeSetParam(mNativeContext, iID, iParam);
	}

	public long getContext() {
		return mNativeContext;
	}

	public int getReadBufPtr() {
		return nativeGetReadBufPtr(mNativeContext);
	}

	/**
	 * Static natives take no context handle, so they work without a constructed instance once the
	 * library is loaded.
	 */
	public static native byte[] nativeGetRsaPubKey(String privKeyFile, String privKeyPass, String pubKeyFile);
	public static native byte[] nativeCreateRsaKeys(String privKeyFile, String pubKeyFile, String privateKeyPass);

	public static native long nativemkMobiDrmGetContentInfo(String inputUrl, byte[] encUrl, Object output);
	public static native long nativemkMobiDrmGetLicenseInfo(String id_type, byte[] message_bytes, byte[] sender,
                                                            String sysid, long sub_count, Object output);
	public static native String nativeGetVersion();

	public native long nativeCreate(String strLibPath, String strDataPath, long lFlag);
	public native long nativeDestroy(long lContext);
	public native long nativeOpen(long lContext, String strURL, int iFlag);
	private native int nativeRun(long lContext);
	public native int nativeStop(long lContext);
	private native int nativeGetDuration(long lContext);
	private native int nativeSetPos(long lContext, int iPos);
	public native int nativeSetParam(long lContext, int iID, long iParam);
	private native int nativeGetReadBufPtr(long lContext);

	public native String nativeMKGetInfo(long lContext, String strInfo);

	public native long nativeQueuePlaylist(long lContext, String strInfo);

	public native long nativeMKSetOption(long lContext, String strInfo, String strValue);

	public native long nativeMKSetOptions(long lContext, String strValues);

	public native long nativeMKSetOptionF(long lContext, String strParm);

	public native String nativeMKManifestFilter(long lContext, String strEntry, String strParm);

	/**
	 * Written from HandleEvent, which may run on a thread used by native code; volatile makes the
	 * latest status visible to other threads.
	 */
	private volatile IVomeStatus		mStatus;

	public interface OnEventListener {
		void onEvent(IVomeEvt evt);
	}

	/**
	 * Receives every event object HandleEvent builds; HandleEvent calls it directly.
	 */
	private OnEventListener	mEventListener;

	/**
	 * Built from u2 (track index), u3 (event code) and the callback string, and logged through
	 * debugMsg on construction.
	 */
	public class TrackNotifyEvt implements IVomeEvt {
		private int				nIndex;
		private int				nEvent;
		private String			strName;

		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_TRACK_EVENT;
		}

		public int GetTrackIndex() {
			return nIndex;
		}

		public int GetTrackEvent() {
			return nEvent;
		}

		public String GetTrackEventName() {
			return strName;
		}

		public TrackNotifyEvt(int nTrackIndex, int nTEvent, String strEvName) {
			nIndex = nTrackIndex;
			nEvent = nTEvent;
			strName = strEvName;
			debugMsg("The track event index " + nIndex + "  event is " + nEvent + "  text is " + strName);
		}
	}

	/**
	 * HandleEvent passes u2 as the time and u3 as the level, so the constructor stores nType in
	 * nTime and nEvent in nLevel.
	 */
	public class VomeMkLibEvt implements IVomeEvt {
		private int				nTime;
		private int				nLevel;
		private String			msgText;

		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_MKLIB_EVENT;
		}

		public int GetTime() {
			return nTime;
		}

		public int GetLevel() {
			return nLevel;
		}

		public String GetMsg() {
			return msgText;
		}

		public VomeMkLibEvt(int nType, int nEvent, String strEvText) {
			nTime = nType;
			nLevel = nEvent;
			msgText = strEvText;
			debugMsg("The MkLib event time " + nTime + "  level is " + nLevel + "  text is " + msgText);
		}
	}

	public class VideoRenderEvt implements IVomeEvt {
		private int			Status;

		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_VIDEO_RENDER;
		}

		public int GetRender() {
			return Status;
		}

		public VideoRenderEvt(int iRenderTime) {
			Status = iRenderTime;
		}
	}

	public class VideoSizeChangeEvt implements IVomeEvt {
		private int			width;
		private int			height;

		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_SET_VIDEOSIZE;
		}

		public int GetWidth() {
			return width;
		}

		public int GetHeight() {
			return height;
		}

		public VideoSizeChangeEvt(int iWidth, int iHeight) {
			width = iWidth;
			height = iHeight;
		}
	}

	public class VomePlayCompleteEvt implements IVomeEvt {
		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_PLAY_COMPLETE;
		}
	}

	public class VomeBufferingEvt implements IVomeEvt {
		private int			percentage;

		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_BUFFERING_UPDATE;
		}

		public int QueryPercentage() {
			return percentage;
		}

		public VomeBufferingEvt(int iBuffering) {
			percentage = iBuffering;
		}
	}

	/**
	 * Only built for engine errors, so QueryEvt always reports EMK_EVENT_ENGINE_ERROR even though
	 * the status type may be EMK_ERROR_UNDEFINED.
	 */
	public class VomeStatusEvt implements IVomeEvt {
		IVomeStatus	_status;

		public VomeMsg QueryEvt() {
			return VomeMsg.EMK_EVENT_ENGINE_ERROR;
		}

		public IVomeStatus QueryStatus() {
			return _status;
		}

		public VomeStatusEvt(IVomeStatus status) {
			_status = status;
		}
	}

	private class CVomeStatus implements IVomeStatus {		
		private ErrorType		type;
		private VomeState		state;
		private int				nrc;

		/**
		 * Any type other than EMK_ERROR_UNDEFINED counts as an error, so EMK_ERROR_MKLIB or
		 * EMK_ERROR_VOME return true.
		 */
		public boolean IsError() {
			return (type != ErrorType.EMK_ERROR_UNDEFINED);
		}

		public ErrorType QueryType() {
			return type;
		}

		public int QueryCode() {
			return nrc;
		}

		public VomeState QueryVomeState() {
			return state;
		}

		public CVomeStatus(ErrorType type, int nrc, VomeState state) {
			this.type = type;
			this.state = state;
			this.nrc = nrc;
		}
	}

	public void setEventListener(OnEventListener listener) {
		mEventListener = listener;
	}

	private void SetCurStatus(IVomeStatus status) {
		mStatus = status;
	}

	private void HandleEvent(int u1, int u2, int u3, int u4, int u5, String strName) {
		boolean hasError = false;
		// u1 is an ordinal into VomeMsg, so 6 selects EMK_EVENT_VIDEO_RENDER, and a value outside
		// 0 to 8 throws ArrayIndexOutOfBoundsException.
		VomeMsg emMsg = VomeMsg.values()[u1];

		switch (emMsg) {
		case EMK_EVENT_VIDEO_RENDER:
			mEventListener.onEvent(new VideoRenderEvt(u2));
			break;

		case EMK_EVENT_TRACK_EVENT:
			mEventListener.onEvent(new TrackNotifyEvt(u2, u3, strName));
			break;

		case EMK_EVENT_MKLIB_EVENT:
			mEventListener.onEvent(new VomeMkLibEvt(u2, u3, strName));
			break;

		case EMK_EVENT_ENGINE_ERROR:
			// Falls through into the status case so an engine error is both stored and forwarded,
			// while a plain status update is only stored.
			hasError = true;

		case EMK_EVENT_STATUS_UPDATE:
			// u2 indexes ErrorType and u4 indexes VomeState, and u3 is kept as the raw code. For
			// example, u1=1, u2=2, u3=-5, u4=2 stores EMK_ERROR_VOME, code -5, EMK_STATUS_PLAY and
			// posts a VomeStatusEvt.
			ErrorType type = ErrorType.values()[u2];
			VomeState state = VomeState.values()[u4];
			IVomeStatus status = new CVomeStatus(type, u3, state);
			SetCurStatus(status);

			if (hasError == true) {
				mEventListener.onEvent(new VomeStatusEvt(status));
			}
			break;

		case EMK_EVENT_SET_VIDEOSIZE:
			mEventListener.onEvent(new VideoSizeChangeEvt(u2, u3));
			break;

		case EMK_EVENT_BUFFERING_UPDATE:
			mEventListener.onEvent(new VomeBufferingEvt(u2));
			break;

		case EMK_EVENT_PLAY_COMPLETE:
			mEventListener.onEvent(new VomePlayCompleteEvt());
			break;

		case EMK_EVENT_UNDEFINED:
			break;
		default:
			break;
		}
	}

	/**
	 * Native code sends ordinals, so the declaration order here fixes the meaning of u1;
	 * reordering or inserting constants changes which event is built.
	 */
	public enum VomeMsg {
		EMK_EVENT_UNDEFINED,
		EMK_EVENT_ENGINE_ERROR,
		EMK_EVENT_PLAY_COMPLETE,
		EMK_EVENT_BUFFERING_UPDATE,
		EMK_EVENT_STATUS_UPDATE,
		EMK_EVENT_SET_VIDEOSIZE,
		EMK_EVENT_VIDEO_RENDER,
		EMK_EVENT_TRACK_EVENT,
		EMK_EVENT_MKLIB_EVENT,
	};

	/**
	 * QueryEvt names the concrete event class, following the mapping in HandleEvent: for example,
	 * EMK_EVENT_SET_VIDEOSIZE goes with VideoSizeChangeEvt.
	 */
	public interface IVomeEvt {
		public VomeMsg QueryEvt();
	}

	public interface IVomeStatus {
		public boolean IsError();

		public ErrorType QueryType();

		public int QueryCode();

		public VomeState QueryVomeState();
	}

	/**
	 * Indexed by u4 in HandleEvent, so the order must match the native state numbering.
	 */
	public enum VomeState {
		EMK_STATUS_INIT,
		EMK_STATUS_CONNECTED,
		EMK_STATUS_PLAY,
		EMK_STATUS_PAUSE,
		EMK_STATUS_STOP,
		EMK_STATUS_CLOSE,
	};

	/** 错误类型 */
	public enum ErrorType {
		/** 未知异常 */
		EMK_ERROR_UNDEFINED,
		/** mkLib异常 */
		EMK_ERROR_MKLIB,
		/** vome异常 */
		EMK_ERROR_VOME,
	};

	/**
	 * Called from native code with the Java object as vome_ref; a null reference is ignored, and
	 * an object of another class causes a ClassCastException.
	 */
	private static void postEventFromNative(Object vome_ref, int u1, int u2, int u3, int u4, int u5, String strName) {
		osmpSourceMobi vome = (osmpSourceMobi) vome_ref;
		if (vome != null) {
			vome.HandleEvent(u1, u2, u3, u4, u5, strName);
		}
	}
};
