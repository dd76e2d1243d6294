/*
 * Collects static helpers for a TV launcher. They decide whether lock-down applies, write screen
 * saver settings, list launchable apps and passthrough TV inputs, report device status as JSON,
 * download and install self-updates, wake the screen and render Wi-Fi QR codes. Several helpers
 * read shared state: the preferences in KioskActions.prefs, the config from KioskActions.configInstance,
 * the screen flags in UiDispatcher, and GuardService.instance, which feeds the lock-down and
 * update checks. Updates flow from applyUpdate, which validates, throttles, downloads and checks
 * the APK, to installApk, with updateInProgress set meanwhile. QR text comes from
 * buildWifiQrPayload and is drawn by createQrBitmap through encodeQrMatrix, while rethrow and
 * closeFinally carry failures out without losing close errors.
 */
package app.util;

import app.collections.EmptyValues;
import app.collections.CollectionsKt;
import app.collections.ListsKt;
import app.collections.IterablesKt;
import app.text.StringUtils;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.valsavo.launcher.GuardService;
import com.valsavo.launcher.LauncherActivity;
import com.valsavo.launcher.StayDream;
import com.valsavo.launcher.SyncService;
import com.valsavo.launcher.UpdateReceiver;

import app.actions.AppInfo;
import app.actions.CommandResult;
import app.actions.Config;
import app.actions.InputInfo;
import app.actions.KioskActions;
import app.actions.KioskPolicy;
import app.actions.LabelComparator;
import app.actions.UiDispatcher;




import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import app.common.Pair;
import app.errors.AppException;

import kotlinregex.GroupValues;
import kotlinregex.MatcherMatchResult;
import qrencoder.EncoderStatics;
import qrencoder.MatrixMaskUtil;
import qrencoder.MinimalEncoder;
import qrencoder.ResultList;
import qrencoder.ResultNode;
import reedsolomon.GenericGF;
import reedsolomon.GenericGFPoly;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppUtils {

   /**
    * Set to true by applyUpdate just before the download and cleared in its finally block, so a
    * second call made meanwhile answers "already being installed"; volatile so that other threads
    * see the change.
    */
   public static volatile boolean updateInProgress;

/**
 * Escapes the special characters of the Wi-Fi QR payload format (backslash
 * first, then `;` `,` `:` `"`) so arbitrary SSIDs/passwords survive scanning.
 */
public static final String escapeWifiValue(String value) {
   String escaped = StringUtils.replace(value, "\\", "\\\\");
   escaped = StringUtils.replace(escaped, ";", "\\;");
   escaped = StringUtils.replace(escaped, ",", "\\,");
   escaped = StringUtils.replace(escaped, ":", "\\:");
   return StringUtils.replace(escaped, "\"", "\\\"");
}

/** Writes [data] to [file], replacing its content. */
public static void writeBytes(File file, byte[] data) throws IOException {
   // The stream is closed on both paths: after a failed write the close goes through closeFinally
   // with the write error as cause, so a close failure is attached to that error instead of
   // replacing it.
   final FileOutputStream stream = new FileOutputStream(file);

   try {
      stream.write(data);
   } catch (Throwable error) {
      closeFinally(stream, error);
      throw error;
   }
   // Reached only after a successful write; here a failure to close propagates, because there is
   // no earlier error to attach it to.
   closeFinally(stream, null);
}

/**
 * True when the guard service runs, a mode is set, no maintenance window is
 * open and the app is not device owner.
 */
public static boolean shouldLock(Context ctx) {
   if (isGuardServiceRunning()) {
      // A stored null is treated the same as the "unset" default, so a device with no saved mode
      // never locks.
      String mode = KioskActions.prefs.getString("mode", "unset");
      // All three must hold: a mode is chosen, "maintenance_until" lies in the past or is 0, and
      // the app is not device owner. For example, maintenance_until set one hour ahead keeps this
      // false for that hour even while the guard service runs.
      if (!(mode == null ? "unset" : mode).equals("unset")
            && KioskActions.prefs.getLong("maintenance_until", 0L) <= System.currentTimeMillis()
            && !KioskPolicy.isDeviceOwner(ctx)) {
         return true;
      }
   }
   return false;
}

/**
 * Points the system screen saver at [StayDream] (for the "tv" style at the
 * saved original screen saver or the platform default instead) and writes the
 * screen saver switch and the screen-off timeout from the config. Needs the
 * WRITE_SECURE_SETTINGS permission and does nothing while the mode is "unset".
 * The screen saver found on the first run is remembered as "original_dream".
 */
public static void applyScreensaverSettings(Context ctx) {
   // A result of 0 is PackageManager.PERMISSION_GRANTED, so any other result leaves every setting
   // untouched.
   if (ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != 0) {
      return;
   } else {
      final KioskActions actions = KioskActions.configInstance;
      if (Objects.equals(KioskActions.getMode(), "unset")) {
         return;
      } else {
         Config cfg = actions.getConfig();
         final ContentResolver cr = ctx.getContentResolver();

         try {
            // The flattened name of this app's StayDream component is the default target and the
            // value compared against the current setting.
            String wanted = (new ComponentName(ctx, StayDream.class)).flattenToString();
            String currentFlat = Settings.Secure.getString(cr, "screensaver_components");
            if (currentFlat == null) {
               currentFlat = "";
            }

            // "-" means that nothing has been remembered yet, so this block runs only until the
            // first successful commit. Later calls never overwrite the saved value.
            if (Objects.equals(KioskActions.getPref("original_dream", "-"), "-")) {
               // When the current screen saver is already StayDream, an empty string is stored
               // instead, so the "tv" style never restores this app's own dream as the original.
               String origFlat = currentFlat.equals(wanted)?"":currentFlat;
               KioskActions.prefs.edit().putString("original_dream", origFlat).commit();
            }

            // For the "tv" style the target switches from StayDream to the remembered original. An
            // empty original falls through to the platform default below.
            if (Objects.equals(cfg.screensaverStyle, "tv")) {
               wanted = KioskActions.getPref("original_dream", "-");
               if (wanted.length() == 0) {
                  // nothing saved: fall back to the platform's default screen saver
                  String systemDefault = null;
                  try {
                     Resources system = Resources.getSystem();
                     int identifier = system.getIdentifier("config_dreamsDefaultComponent", "string", "android");
                     if (identifier != 0) {
                        String configured = system.getString(identifier);
                        if (configured.length() != 0) {
                           systemDefault = configured;
                        }
                     }
                  } catch (Exception ignored) {
                  }
                  // With no usable platform default the setting is written as an empty string.
                  wanted = systemDefault != null ? systemDefault : "";
               }
            }

            // Written only when it differs, so repeated calls with the same config leave the
            // secure setting as it is.
            if (!wanted.equals(currentFlat)) {
               Settings.Secure.putString(cr, "screensaver_components", wanted);
            }

            // The enabled switch is always written. The timeout is written only when the screen
            // saver is enabled, so disabling it leaves the previous screen-off timeout in place.
            boolean idleEnabled = cfg.screensaverEnabled;
            Settings.Secure.putInt(cr, "screensaver_enabled", idleEnabled?1:0);
            if (idleEnabled) {
               // Minutes become milliseconds: a config of 10 gives 600000, and the setting is
               // rewritten only when the stored value differs; a missing value reads as -1 and so
               // always differs.
               int timeout = cfg.screensaverMinutes * 60000;
               if (Settings.System.getInt(cr, "screen_off_timeout", -1) != timeout) {
                  Settings.System.putInt(cr, "screen_off_timeout", timeout);
                  return;
               }
            }

         } catch (Exception e) {
            Log.w("ValsaVo.Screensaver", "apply", e);
         }
      }
   }
}

/**
 * Renders [text] as a black-on-white QR code bitmap of at least [sizePx]
 * square. Returns null if encoding fails.
 */
public static Bitmap createQrBitmap(String text, int sizePx) {
   // Stays null when anything below throws, including the "Found empty contents" error for an
   // empty text, so callers must handle a null bitmap.
   Bitmap bitmap = null;

   try {
      // The hints ask for a one-module quiet zone instead of the encoder's default of 4 and UTF-8
      // text, which puts an ECI header before byte-mode data.
      Pair[] hintPairs = new Pair[]{new Pair(EncodeHintType.MARGIN, 1), new Pair(EncodeHintType.CHARACTER_SET, "UTF-8")};
      LinkedHashMap hints = new LinkedHashMap<>(hashMapCapacity(2));
      for (Pair pair : hintPairs) {
         hints.put(pair.first, pair.second);
      }
      BitMatrix matrix = encodeQrMatrix(text, sizePx, sizePx, hints);
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      // The bitmap takes the matrix size, which encodeQrMatrix makes at least sizePx but larger
      // when the code needs more room than requested.
      int[] pixels = new int[width * height];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            // Pixels are stored row by row: cell (x, y) sits at y * width + x, and set cells take
            // the first colour, unset cells the second.
            pixels[y * width + x] = matrix.get(x, y)?Color.BLACK:Color.WHITE;
         }
      }

      bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
   } catch (Exception ignored) {
   }
   return bitmap;
}

/** Throws if radix 10 lies outside the supported range 2..36. */
public static final void checkRadix() {
   if (10 > (new IntRange(2, 36)).getLast()) {
      throw new IllegalArgumentException("radix " + 10 + " was not in valid range " + new IntRange(2, 36));
   }
}

/** Closes [closeable]; a failure while closing is added as suppressed to [cause] when there is one. */
public static final void closeFinally(Closeable closeable, Throwable cause) {
  // Any Throwable from closing, or from the reflective call, leaves through rethrow unchanged, so
  // callers see the original exception type.
  try {
    if (closeable == null) {
       return;
    }

    // With no earlier cause a close failure simply propagates to the caller.
    if (cause == null) {
       closeable.close();
    } else {
       try {
          closeable.close();
       } catch (Throwable closeError) {
         // Skipping the case where the close error is the cause itself matters, because
         // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException.
         if (cause != closeError) {
            Integer sdkInt = Build.VERSION.SDK_INT;
            // Below level 19 addSuppressed is called reflectively through the stored Method, and
            // nothing is attached when that Method is null; otherwise it is called directly.
            if (sdkInt != null && sdkInt.intValue() < 19) {
               Method addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
               if (addSuppressed != null) {
                  addSuppressed.invoke(cause, closeError);
               }
            } else {
               cause.addSuppressed(closeError);
            }
         }
       }
    }
  } catch(Throwable th) {
    throw rethrow(th);
  }
}

/**
 * Clamps i into the closed range [minimumValue, maximumValue]; for example (15, 0, 10) gives 10
 * and (-3, 0, 10) gives 0, while a range with minimum above maximum throws instead.
 */
public static int coerceIn(int i, int minimumValue, int maximumValue) {
   if (minimumValue > maximumValue) {
      throw new IllegalArgumentException((new StringBuilder()).append("Cannot coerce value to an empty range: maximum ").append(maximumValue).append(" is less than minimum ").append(minimumValue).append('.').toString());
   }
  return i < minimumValue?minimumValue:(i > maximumValue?maximumValue:i);
}

/** Parses a user-typed colour value into an ARGB int, falling back to [fallback]. */
public static int parseColorOr(String value, int fallback) {
   // Color.parseColor throws IllegalArgumentException for unknown text, which is swallowed so that
   // the fallback is returned; "#FF0000" parses, while "red!" gives the fallback.
   try {
      fallback = Color.parseColor(StringUtils.trim(value).toString());
   } catch (Exception ignored) {
   }
   return fallback;
}

/**
 * Copies until end of stream in 8 KiB chunks; neither stream is flushed or closed here, so the
 * caller owns both.
 */
public static void copyStream(InputStream input, OutputStream output) throws IOException {
   byte[] buf = new byte[8192];

   // read returns -1 only at end of stream; a read of 0 bytes writes nothing and loops again.
   for(int count = input.read(buf); count >= 0; count = input.read(buf)) {
      output.write(buf, 0, count);
   }

}

/**
 * Encodes [contents] as a QR code and scales it, with its quiet zone, into a
 * bit matrix of at least [width] x [height].
 */
public static BitMatrix encodeQrMatrix(final String contents, final int width, final int height, final LinkedHashMap hints) throws AppException {
   // Empty text is rejected before any hint is read.
   if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
   }
   // Zero is accepted for either size: the output then grows to the natural QR size plus quiet
   // zone.
   if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
   }

   // error correction level: 1 = L, 2 = M, 3 = Q, 4 = H
   int ecLevel;
   // Only the four letters L, M, Q and H are accepted; any other value throws with the
   // library-style enum message.
   if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
      String levelName = hints.get(EncodeHintType.ERROR_CORRECTION).toString();
      if (levelName == null) {
         throw new NullPointerException("Name is null");
      }
      if (levelName.equals("L")) {
         ecLevel = 1;
      } else if (levelName.equals("M")) {
         ecLevel = 2;
      } else if (levelName.equals("Q")) {
         ecLevel = 3;
      } else if (levelName.equals("H")) {
         ecLevel = 4;
      } else {
         throw new IllegalArgumentException("No enum constant com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.".concat(levelName));
      }
   } else {
      ecLevel = 1;
   }

   // The quiet zone counts modules on each side; a non-numeric MARGIN hint makes Integer.parseInt
   // throw NumberFormatException.
   int quietZone = 4;
   if (hints.containsKey(EncodeHintType.MARGIN)) {
      quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
   }

   int[] alnumTable = EncoderStatics.ALPHANUMERIC_TABLE;
   // Both flags need the hint present and its text parsing as true, so "TRUE" counts but "yes"
   // does not.
   boolean gs1 = hints.containsKey(EncodeHintType.GS1_FORMAT) && Boolean.parseBoolean(hints.get(EncodeHintType.GS1_FORMAT).toString());
   boolean useCompact = hints.containsKey(EncodeHintType.QR_COMPACT) && Boolean.parseBoolean(hints.get(EncodeHintType.QR_COMPACT).toString());

   boolean hasCharset = hints.containsKey(EncodeHintType.CHARACTER_SET);
   Charset defaultCharset = EncoderStatics.DEFAULT_BYTE_MODE_ENCODING;
   // An unsupported charset name quietly falls back to the default charset instead of failing.
   Charset charset = defaultCharset;
   if (hasCharset) {
      try {
         charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      } catch (UnsupportedCharsetException unsupported) {
         charset = defaultCharset;
      }
   }

   Mode byteMode = Mode.BYTE;
   BitArray dataBits;
   Version version;
   if (useCompact) {
      // try versions 1..3 with the minimal segment encoder and keep the smallest that fits
      Charset minimalCharset = charset.equals(defaultCharset)?null:charset;
      ResultList[] plans = new ResultList[3];
      MinimalEncoder minimalEncoder = new MinimalEncoder(contents, minimalCharset, gs1, ecLevel);
      Version[] versions = new Version[]{MinimalEncoder.getVersion(1), MinimalEncoder.getVersion(2), MinimalEncoder.getVersion(3)};
      plans[0] = minimalEncoder.encodeSpecificVersion(versions[0]);
      plans[1] = minimalEncoder.encodeSpecificVersion(versions[1]);
      plans[2] = minimalEncoder.encodeSpecificVersion(versions[2]);
      // Ties keep the earlier, smaller version, because only a strictly smaller total replaces
      // bestIdx.
      int bestTotal = Integer.MAX_VALUE;
      int bestIdx = -1;

      for(int idx = 0; idx < 3; ++idx) {
         ResultList plan = plans[idx];
         int total = plan.getSize(plan.version);
         if (EncoderStatics.willFit(total, versions[idx], minimalEncoder.ecLevel) && total < bestTotal) {
            bestIdx = idx;
            bestTotal = total;
         }
      }

      // bestIdx stays -1 only when none of the three plans fits its version.
      if (bestIdx < 0) {
         throw new AppException("Data too big for any version", 0);
      }

      ResultList best = plans[bestIdx];
      dataBits = new BitArray();
      // Each segment writes a 4-bit mode indicator, then its character count at the width its mode
      // needs for the chosen version, then either an 8-bit ECI designator or its encoded text.
      for (ResultNode segment : best.list) {
         Mode segmentMode = segment.mode;
         dataBits.appendBits(segmentMode.getBits(), 4);
         int len = segment.characterLength;
         ResultList owner = segment.owner;
         if (len > 0) {
            dataBits.appendBits(segment.getCharacterCountIndicator(), segmentMode.getCharacterCountBits(owner.version));
         }

         int encoderIndex = segment.charsetEncoderIndex;
         // An ECI segment carries the designator of the charset that later segments use and has no
         // text of its own, so the loop moves on.
         if (segmentMode == Mode.ECI) {
            Charset eciCharset = owner.encoder.encoders.getCharset(encoderIndex);
            dataBits.appendBits(CharacterSetECI.getCharacterSetECIByName(eciCharset.name()).getValue(), 8);
            continue;
         }

         // The segment's text is cut from the whole contents by its start and length, for example
         // start 3 and length 4 take characters 3 to 6.
         if (len > 0) {
            String content = owner.encoder.stringToEncode;
            int start = segment.fromPosition;
            EncoderStatics.appendBytes(content.substring(start, len + start), segmentMode, dataBits, owner.encoder.encoders.getCharset(encoderIndex));
         }
      }

      version = best.version;
   } else {
      Mode mode;
      Charset kanjiCharset = com.google.zxing.common.StringUtils.SHIFT_JIS_CHARSET;
      // Kanji mode is chosen only when the requested charset equals kanjiCharset and the contents
      // are only double-byte Kanji; everything else goes through the scan below.
      if (kanjiCharset == null || !kanjiCharset.equals(charset) || !EncoderStatics.isOnlyDoubleByteKanji(contents)) {
         mode = byteMode;
         boolean hasNumeric = false;
         boolean hasAlnum = false;
         boolean onlyAlnum = true;

         // The scan stops at the first character that is neither a digit nor in the table; "12345"
         // gives numeric, "AB-12" alphanumeric, and "abc" byte, since 'a' is not below '`' and so
         // reads as -1.
         for (int idx = 0; idx < contents.length(); idx++) {
            char ch = contents.charAt(idx);
            if (ch >= '0' && ch <= '9') {
               hasNumeric = true;
            } else if ((ch < '`' ? alnumTable[ch] : -1) != -1) {
               hasAlnum = true;
            } else {
               onlyAlnum = false;
               break;
            }
         }

         // Any alphanumeric character outranks digits, and with no character at all the mode stays
         // byte.
         if (onlyAlnum) {
            if (hasAlnum) {
               mode = Mode.ALPHANUMERIC;
            } else if (hasNumeric) {
               mode = Mode.NUMERIC;
            }
         }
      } else {
         mode = Mode.KANJI;
      }

      BitArray headerBits = new BitArray();
      // The ECI header, mode indicator 7 and an 8-bit designator, is added only in byte mode with
      // an explicit charset that has a known ECI entry.
      if (mode == byteMode && hasCharset) {
         CharacterSetECI eci = CharacterSetECI.getCharacterSetECIByName(charset.name());
         if (eci != null) {
            headerBits.appendBits(7, 4);
            headerBits.appendBits(eci.getValue(), 8);
         }
      }

      // Mode indicator 5 marks GS1 data and goes before the main mode indicator.
      if (gs1) {
         headerBits.appendBits(5, 4);
      }

      headerBits.appendBits(mode.getBits(), 4);
      BitArray dataBitsOp = new BitArray();
      EncoderStatics.appendBytes(contents, mode, dataBitsOp, charset);
      if (!hints.containsKey(EncodeHintType.QR_VERSION)) {
         // a provisional version decides the character count length, which decides the final version
         int provisionalBits = mode.getCharacterCountBits(Version.getVersionForNumber(1)) + headerBits.getSize() + dataBitsOp.getSize();
         Version provisionalVersion = null;
         // The count field's width depends on the version, so the first pass uses version 1's
         // width to find a provisional version. The second pass repeats the search with that
         // version's width, which can push the result one size up.
         for (int versionNumber = 1; versionNumber <= 40; versionNumber++) {
            Version candidate = Version.getVersionForNumber(versionNumber);
            if (EncoderStatics.willFit(provisionalBits, candidate, ecLevel)) {
               provisionalVersion = candidate;
               break;
            }
         }
         if (provisionalVersion == null) {
            throw new AppException("Data too big", 0);
         }

         int bitsNeeded = mode.getCharacterCountBits(provisionalVersion) + headerBits.getSize() + dataBitsOp.getSize();
         version = null;
         for (int versionNumber = 1; versionNumber <= 40; versionNumber++) {
            Version candidate = Version.getVersionForNumber(versionNumber);
            if (EncoderStatics.willFit(bitsNeeded, candidate, ecLevel)) {
               version = candidate;
               break;
            }
         }
         if (version == null) {
            throw new AppException("Data too big", 0);
         }
      } else {
         // A requested version is taken as is and only checked for capacity; it is never enlarged.
         version = Version.getVersionForNumber(Integer.parseInt(hints.get(EncodeHintType.QR_VERSION).toString()));
         int bitsNeeded = mode.getCharacterCountBits(version) + headerBits.getSize() + dataBitsOp.getSize();
         if (!EncoderStatics.willFit(bitsNeeded, version, ecLevel)) {
            throw new AppException("Data too big for requested version", 0);
         }
      }

      // The final stream is the header bits, then the character count, then the encoded data.
      dataBits = new BitArray();
      int headerSize = headerBits.getSize();
      for (int idx = 0; idx < headerSize; idx++) {
         dataBits.appendBit(headerBits.get(idx));
      }

      int numLetters;
      // In byte mode the count comes from the encoded data rather than from contents.length(), so
      // a character that encodes to several bytes counts as several.
      if (mode == byteMode) {
         numLetters = dataBitsOp.getSizeInBytes();
      } else {
         numLetters = contents.length();
      }

      // The count must fit its field: with 8 count bits the limit is 256, so 255 characters pass
      // and 256 throw.
      int countBits = mode.getCharacterCountBits(version);
      int letterLimit = 1 << countBits;
      if (numLetters >= letterLimit) {
         throw new AppException(numLetters + " is bigger than " + (letterLimit - 1), 0);
      }

      dataBits.appendBits(numLetters, countBits);
      int payloadSize = dataBitsOp.getSize();
      for (int idx = 0; idx < payloadSize; idx++) {
         dataBits.appendBit(dataBitsOp.get(idx));
      }
   }

   // The EC block layout for this version and level: ecLevel 1..4 is L, M, Q, H.
   Version.ECBlocks ecBlocks = version.getECBlocksForLevel(ErrorCorrectionLevel.values()[ecLevel - 1]);
   int blockTotal = 0;
   for (Version.ECB block : ecBlocks.getECBlocks()) {
      blockTotal += block.getCount();
   }

   // Total EC bytes are the block count times the EC bytes per block; the rest of the version's
   // codewords carry data.
   int numEcBytes = blockTotal * ecBlocks.getECCodewordsPerBlock();
   int totalBytes = version.getTotalCodewords();
   int numDataBytes = totalBytes - numEcBytes;
   int capacity = numDataBytes * 8;
   if (dataBits.getSize() > capacity) {
      throw new AppException("data bits cannot fit in the QR Code" + dataBits.getSize() + " > " + capacity, 0);
   }

   // terminator, byte alignment and pad codewords
   for (int numZeros = 0; numZeros < 4 && dataBits.getSize() < capacity; numZeros++) {
      // Up to four zero bits form the terminator, fewer when capacity is reached first.
      dataBits.appendBit(false);
   }

   // numMod8 is the bit position within the last byte; zero bits fill that byte, so 13 bits become
   // 16.
   int numMod8 = dataBits.getSize() & 7;
   if (numMod8 > 0) {
      for (; numMod8 < 8; numMod8++) {
         dataBits.appendBit(false);
      }
   }

   // Remaining whole data bytes are filled with alternating pad codewords, 236 first: 6 missing
   // bytes become 236, 17, 236, 17, 236, 17.
   int numPadBytes = numDataBytes - dataBits.getSizeInBytes();
   for (int idx = 0; idx < numPadBytes; idx++) {
      dataBits.appendBits((idx & 1) == 0 ? 236 : 17, 8);
   }

   // After padding the stream must exactly fill the data capacity.
   if (dataBits.getSize() != capacity) {
      throw new AppException("Bits size does not equal capacity", 0);
   }

   int numRsBlocks = 0;
   for (Version.ECB block : ecBlocks.getECBlocks()) {
      numRsBlocks += block.getCount();
   }

   if (dataBits.getSizeInBytes() != numDataBytes) {
      throw new AppException("Number of bits and data bytes does not match", 0);
   }

   // One entry per Reed-Solomon block, each holding its data bytes and EC bytes.
   ArrayList blocks = new ArrayList<>(numRsBlocks);
   int dataBytesOffset = 0;
   int maxNumEcBytes = 0;
   int maxNumDataBytes = 0;
   for (int blockId = 0; blockId < numRsBlocks; blockId++) {
      if (blockId >= numRsBlocks) {
         throw new AppException("Block ID too large", 0);
      }

      // Data bytes are split so that the second group's blocks take one more byte. For example,
      // 134 total bytes over 4 blocks with 62 data bytes give 2 blocks of 15 data and 18 EC bytes,
      // and 2 blocks of 16 data and 18 EC bytes.
      int numRsBlocksInGroup2 = totalBytes % numRsBlocks;
      int numRsBlocksInGroup1 = numRsBlocks - numRsBlocksInGroup2;
      int numTotalBytesInGroup1 = totalBytes / numRsBlocks;
      int numDataBytesInGroup1 = numDataBytes / numRsBlocks;
      int numDataBytesInGroup2 = numDataBytesInGroup1 + 1;
      int numEcBytesInGroup1 = numTotalBytesInGroup1 - numDataBytesInGroup1;
      int numEcBytesInGroup2 = numTotalBytesInGroup1 + 1 - numDataBytesInGroup2;
      if (numEcBytesInGroup1 != numEcBytesInGroup2) {
         throw new AppException("EC bytes mismatch", 0);
      }
      if (numRsBlocks != numRsBlocksInGroup1 + numRsBlocksInGroup2) {
         throw new AppException("RS blocks mismatch", 0);
      }
      if (totalBytes != (numDataBytesInGroup2 + numEcBytesInGroup2) * numRsBlocksInGroup2
            + (numDataBytesInGroup1 + numEcBytesInGroup1) * numRsBlocksInGroup1) {
         throw new AppException("Total bytes mismatch", 0);
      }

      int blockDataBytes;
      int blockEcBytes;
      if (blockId < numRsBlocksInGroup1) {
         blockDataBytes = numDataBytesInGroup1;
         blockEcBytes = numEcBytesInGroup1;
      } else {
         blockDataBytes = numDataBytesInGroup2;
         blockEcBytes = numEcBytesInGroup2;
      }

      byte[] dataBytes = new byte[blockDataBytes];
      // dataBytesOffset counts the data bytes already given to earlier blocks, so each block reads
      // its own bit range.
      int bitOffset = dataBytesOffset * 8;
      for (int byteIdx = 0; byteIdx < blockDataBytes; byteIdx++) {
         int value = 0;
         for (int bit = 0; bit < 8; bit++) {
            if (dataBits.get(bitOffset)) {
               // Bits are packed most significant first: bits 1,0,1,0,0,0,0,0 give 160.
               value |= 1 << 7 - bit;
            }
            bitOffset++;
         }
         dataBytes[byteIdx] = (byte) value;
      }

      // Reed-Solomon error correction codewords for this block
      int numBlockBytes = blockDataBytes + blockEcBytes;
      // Holds the block's data bytes followed by room for its EC bytes, which the remainder fills
      // later.
      int[] toEncode = new int[numBlockBytes];
      for (int idx = 0; idx < blockDataBytes; idx++) {
         toEncode[idx] = dataBytes[idx] & 0xff;
      }

      // generators is indexed by degree and begins with the constant polynomial 1.
      GenericGF field = GenericGF.QR_CODE_FIELD_256;
      ArrayList generators = new ArrayList<>();
      generators.add(new GenericGFPoly(field, new int[]{1}));
      if (blockEcBytes == 0) {
         throw new IllegalArgumentException("No error correction bytes");
      }

      int dataLength = numBlockBytes - blockEcBytes;
      if (dataLength <= 0) {
         throw new IllegalArgumentException("No data bytes provided");
      }

      if (blockEcBytes >= generators.size()) {
         GenericGFPoly lastGenerator = (GenericGFPoly) generators.get(generators.size() - 1);
         // Each pass multiplies the previous generator by one linear factor, whose constant term
         // is read from field.expTable at index degree - 1 + field.generatorBase, until the list
         // reaches degree blockEcBytes.
         for (int degree = generators.size(); degree <= blockEcBytes; degree++) {
            int[] factor = new int[2];
            factor[0] = 1;
            factor[1] = field.expTable[degree - 1 + field.generatorBase];
            if (factor[0] == 0) {
               int firstNonZero;
               for (firstNonZero = 1; firstNonZero < 2 && factor[firstNonZero] == 0; firstNonZero++) {
               }
               if (firstNonZero == 2) {
                  factor = new int[]{0};
               } else {
                  int trimmedLength = 2 - firstNonZero;
                  int[] trimmed = new int[trimmedLength];
                  System.arraycopy(factor, firstNonZero, trimmed, 0, trimmedLength);
                  factor = trimmed;
               }
            }

            GenericGF lastField = lastGenerator.field;
            if (!lastField.equals(field)) {
               throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
            }

            if (!lastGenerator.isZero() && factor[0] != 0) {
               int[] lastCoefficients = lastGenerator.coefficients;
               int lastLength = lastCoefficients.length;
               int factorLength = factor.length;
               int[] product = new int[lastLength + factorLength - 1];
               // Schoolbook polynomial multiplication: each coefficient pair is combined through
               // lastField.multiply, and the results are added with XOR, which is addition in a field
               // of characteristic 2.
               for (int row = 0; row < lastLength; row++) {
                  int coefficient = lastCoefficients[row];
                  for (int col = 0; col < factorLength; col++) {
                     product[row + col] ^= lastField.multiply(coefficient, factor[col]);
                  }
               }
               lastGenerator = new GenericGFPoly(lastField, product);
            } else {
               lastGenerator = lastField.zero;
            }

            generators.add(lastGenerator);
         }
      }

      // The generator whose degree equals the number of EC bytes in this block.
      GenericGFPoly generator = (GenericGFPoly) generators.get(blockEcBytes);
      int[] infoCoefficients = new int[dataLength];
      System.arraycopy(toEncode, 0, infoCoefficients, 0, dataLength);
      if (dataLength == 0) {
         throw new IllegalArgumentException();
      }

      // Leading zero coefficients are stripped from the data polynomial, and all zeros collapse to
      // the single coefficient 0.
      if (dataLength > 1 && infoCoefficients[0] == 0) {
         int firstNonZero;
         for (firstNonZero = 1; firstNonZero < dataLength && infoCoefficients[firstNonZero] == 0; firstNonZero++) {
         }
         if (firstNonZero == dataLength) {
            infoCoefficients = new int[]{0};
         } else {
            int trimmedLength = dataLength - firstNonZero;
            int[] trimmed = new int[trimmedLength];
            System.arraycopy(infoCoefficients, firstNonZero, trimmed, 0, trimmedLength);
            infoCoefficients = trimmed;
         }
      }

      if (blockEcBytes < 0) {
         throw new IllegalArgumentException();
      }

      int infoLength = infoCoefficients.length;
      // The data polynomial is shifted up by blockEcBytes positions, so the division remainder
      // fills exactly the EC slots.
      int[] shifted = new int[infoLength + blockEcBytes];
      for (int idx = 0; idx < infoLength; idx++) {
         shifted[idx] = field.multiply(infoCoefficients[idx], 1);
      }

      GenericGFPoly remainder = new GenericGFPoly(field, shifted);
      if (!field.equals(generator.field)) {
         throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      }
      if (generator.isZero()) {
         throw new IllegalArgumentException("Divide by 0");
      }

      int generatorDegree = generator.getDegree();
      int[] generatorCoefficients = generator.coefficients;
      int leadingTerm = generatorCoefficients[generatorCoefficients.length - 1 - generatorDegree];
      if (leadingTerm == 0) {
         throw new ArithmeticException();
      }

      int leadingLog = field.logTable[leadingTerm];
      // The inverse of the generator's leading coefficient is found once here, because every
      // division step scales by it.
      int inverseLeadingTerm = field.expTable[field.size - leadingLog - 1];
      GenericGFPoly zero = field.zero;
      GenericGFPoly quotient = zero;
      // Polynomial long division: each step cancels the remainder's leading term with a scaled,
      // shifted generator until the remainder's degree drops below the generator's. Only the
      // remainder is used afterwards.
      while (remainder.getDegree() >= generator.getDegree() && !remainder.isZero()) {
         int degreeDifference = remainder.getDegree() - generator.getDegree();
         int remainderDegree = remainder.getDegree();
         int[] remainderCoefficients = remainder.coefficients;
         int scale = field.multiply(remainderCoefficients[remainderCoefficients.length - 1 - remainderDegree], inverseLeadingTerm);
         if (degreeDifference < 0) {
            throw new IllegalArgumentException();
         }

         GenericGF generatorField = generator.field;
         GenericGFPoly term;
         if (scale == 0) {
            term = generatorField.zero;
         } else {
            int generatorLength = generatorCoefficients.length;
            int[] product = new int[generatorLength + degreeDifference];
            for (int idx = 0; idx < generatorLength; idx++) {
               product[idx] = generatorField.multiply(generatorCoefficients[idx], scale);
            }
            term = new GenericGFPoly(generatorField, product);
         }

         if (degreeDifference < 0) {
            throw new IllegalArgumentException();
         }

         GenericGFPoly monomial;
         if (scale == 0) {
            monomial = zero;
         } else {
            int[] monomialCoefficients = new int[degreeDifference + 1];
            monomialCoefficients[0] = scale;
            monomial = new GenericGFPoly(field, monomialCoefficients);
         }

         quotient = quotient.addOrSubtract(monomial);
         remainder = remainder.addOrSubtract(term);
      }

      int[] ecCoefficients = remainder.coefficients;
      // A remainder with leading zeros comes out shorter than blockEcBytes; with 18 EC bytes and a
      // 17-coefficient remainder, one zero goes first so the codewords stay right-aligned.
      int numZeroCoefficients = blockEcBytes - ecCoefficients.length;
      for (int idx = 0; idx < numZeroCoefficients; idx++) {
         toEncode[dataLength + idx] = 0;
      }
      System.arraycopy(ecCoefficients, 0, toEncode, dataLength + numZeroCoefficients, ecCoefficients.length);

      byte[] ecBytes = new byte[blockEcBytes];
      for (int idx = 0; idx < blockEcBytes; idx++) {
         ecBytes[idx] = (byte) toEncode[blockDataBytes + idx];
      }

      // Block sizes are tracked so that interleaving can handle the longer second-group blocks.
      blocks.add(new Pair(dataBytes, ecBytes));
      maxNumDataBytes = Math.max(maxNumDataBytes, blockDataBytes);
      maxNumEcBytes = Math.max(maxNumEcBytes, blockEcBytes);
      dataBytesOffset += blockDataBytes;
   }

   // All data bytes must have been handed out across the blocks.
   if (numDataBytes != dataBytesOffset) {
      throw new AppException("Data bytes does not match offset", 0);
   }

   // interleave data bytes, then error correction bytes, across the blocks
   BitArray finalBits = new BitArray();
   // Byte i of every block goes out before byte i + 1 of any block. With blocks of 15 and 16 data
   // bytes, the sixteenth round takes bytes only from the longer blocks.
   for (int idx = 0; idx < maxNumDataBytes; idx++) {
      for (Pair block : (ArrayList<Pair>) blocks) {
         byte[] blockData = (byte[]) block.first;
         if (idx < blockData.length) {
            finalBits.appendBits(blockData[idx], 8);
         }
      }
   }

   // EC bytes are interleaved the same way, after all data bytes.
   for (int idx = 0; idx < maxNumEcBytes; idx++) {
      for (Pair block : (ArrayList<Pair>) blocks) {
         byte[] blockEc = (byte[]) block.second;
         if (idx < blockEc.length) {
            finalBits.appendBits(blockEc[idx], 8);
         }
      }
   }

   if (totalBytes != finalBits.getSizeInBytes()) {
      throw new AppException("Interleaving error: " + totalBytes + " and " + finalBits.getSizeInBytes() + " differ.", 0);
   }

   // The standard side length 4v + 17, which gives 21 modules for version 1.
   int dimension = version.getVersionNumber() * 4 + 17;
   ByteMatrix matrix = new ByteMatrix(dimension, dimension);
   int maskPattern;
   // A hinted mask outside 0..7 is ignored and replaced by the automatic search, while a
   // non-numeric hint throws.
   if (hints.containsKey(EncodeHintType.QR_MASK_PATTERN)) {
      maskPattern = Integer.parseInt(hints.get(EncodeHintType.QR_MASK_PATTERN).toString());
      if (!(maskPattern >= 0 && maskPattern < 8)) {
         maskPattern = -1;
      }
   } else {
      maskPattern = -1;
   }

   int matrixWidth = matrix.getWidth();
   int matrixHeight = matrix.getHeight();
   if (maskPattern == -1) {
      // pick the mask pattern with the lowest penalty score
      maskPattern = -1;
      // Each candidate mask is written into the same matrix by buildMatrix and then scored; the
      // penalty adds the two applyMaskPenaltyRule1Internal terms and the three rules below.
      int minPenalty = Integer.MAX_VALUE;
      for (int candidate = 0; candidate < 8; candidate++) {
         MatrixMaskUtil.buildMatrix(finalBits, ecLevel, version, candidate, matrix);
         int penalty = MatrixMaskUtil.applyMaskPenaltyRule1Internal(matrix, true) + MatrixMaskUtil.applyMaskPenaltyRule1Internal(matrix, false);

         // Each 2x2 square of equal cells adds 3, and overlapping squares each count, so a 3x3
         // uniform patch adds 12.
         byte[][] cells = matrix.getArray();
         int sameBlocks = 0;
         for (int y = 0; y < matrixHeight - 1; y++) {
            byte[] row = cells[y];
            for (int x = 0; x < matrixWidth - 1; x++) {
               byte value = row[x];
               if (value == row[x + 1]) {
                  byte[] nextRow = cells[y + 1];
                  if (value == nextRow[x] && value == nextRow[x + 1]) {
                     sameBlocks++;
                  }
               }
            }
         }
         penalty += sameBlocks * 3;

         // A 1:1:3:1:1 dark-light run, found in a row or a column, adds 40 when four light cells
         // lie directly before or after it; each match counts at most once per direction.
         int finderPatterns = 0;
         for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
               byte[] row = cells[y];
               if (x + 6 < matrixWidth && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1
                     && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1) {
                  boolean whiteBefore = false;
                  if (x - 4 >= 0 && row.length >= x) {
                     whiteBefore = true;
                     for (int idx = x - 4; idx < x; idx++) {
                        if (row[idx] == 1) {
                           whiteBefore = false;
                           break;
                        }
                     }
                  }
                  if (whiteBefore) {
                     finderPatterns++;
                  } else {
                     boolean whiteAfter = false;
                     if (x + 7 >= 0 && row.length >= x + 11) {
                        whiteAfter = true;
                        for (int idx = x + 7; idx < x + 11; idx++) {
                           if (row[idx] == 1) {
                              whiteAfter = false;
                              break;
                           }
                        }
                     }
                     if (whiteAfter) {
                        finderPatterns++;
                     }
                  }
               }

               if (y + 6 < matrixHeight && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                     && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0 && cells[y + 6][x] == 1) {
                  boolean whiteBefore = false;
                  if (y - 4 >= 0 && cells.length >= y) {
                     whiteBefore = true;
                     for (int idx = y - 4; idx < y; idx++) {
                        if (cells[idx][x] == 1) {
                           whiteBefore = false;
                           break;
                        }
                     }
                  }
                  if (whiteBefore) {
                     finderPatterns++;
                  } else {
                     boolean whiteAfter = false;
                     if (y + 7 >= 0 && cells.length >= y + 11) {
                        whiteAfter = true;
                        for (int idx = y + 7; idx < y + 11; idx++) {
                           if (cells[idx][x] == 1) {
                              whiteAfter = false;
                              break;
                           }
                        }
                     }
                     if (whiteAfter) {
                        finderPatterns++;
                     }
                  }
               }
            }
         }
         penalty += finderPatterns * 40;

         // The dark share is scored in steps of 5 percent away from half. For example, 250 dark
         // cells out of 441 give |500 - 441| = 59, then 590 / 441 = 1 step, which adds 10.
         int darkCells = 0;
         for (int y = 0; y < matrixHeight; y++) {
            byte[] row = cells[y];
            for (int x = 0; x < matrixWidth; x++) {
               if (row[x] == 1) {
                  darkCells++;
               }
            }
         }
         int totalCells = matrixHeight * matrixWidth;
         penalty += Math.abs(darkCells * 2 - totalCells) * 10 / totalCells * 10;

         // Only a strictly lower score replaces the choice, so ties keep the lower mask number.
         if (penalty < minPenalty) {
            minPenalty = penalty;
            maskPattern = candidate;
         }
      }
   }

   // After the search the matrix still holds candidate 7, so it is rebuilt here with the chosen
   // mask.
   MatrixMaskUtil.buildMatrix(finalBits, ecLevel, version, maskPattern, matrix);

   // scale the code with its quiet zone into the requested size, centred
   int quietZoneTotal = quietZone * 2;
   // The quiet zone counts toward the size checks but is not drawn; it comes from the centring,
   // since padding is computed from the bare matrix width.
   int qrWidth = matrixWidth + quietZoneTotal;
   int qrHeight = quietZoneTotal + matrixHeight;
   // Output is never smaller than the code plus its quiet zone, and whole-module scaling leaves
   // the remainder as padding.
   int outputWidth = Math.max(width, qrWidth);
   int outputHeight = Math.max(height, qrHeight);
   // Example: version 1 with quiet zone 1 gives a 23-module total; for 300 pixels each module
   // becomes 300 / 23 = 13 pixels, and the left padding is (300 - 21 * 13) / 2 = 13.
   int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
   int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
   int topPadding = (outputHeight - matrixHeight * multiple) / 2;
   if (outputWidth < 1 || outputHeight < 1) {
      throw new IllegalArgumentException("Both dimensions must be greater than 0");
   }
   BitMatrix output = new BitMatrix(outputWidth, outputHeight);
   int outputY = topPadding;
   for (int inputY = 0; inputY < matrixHeight; inputY++) {
      int outputX = leftPadding;
      for (int inputX = 0; inputX < matrixWidth; inputX++) {
         // Only dark cells are written, since light cells stay as the zero bits of the fresh
         // array.
         if (matrix.get(inputX, inputY) == 1) {
            if (outputY < 0 || outputX < 0) {
               throw new IllegalArgumentException("Left and top must be nonnegative");
            }
            if (multiple < 1 || multiple < 1) {
               throw new IllegalArgumentException("Height and width must be at least 1");
            }

            if (outputY + multiple > output.getHeight() || outputX + multiple > output.getWidth()) {
               throw new IllegalArgumentException("The region must fit inside the matrix");
            }
            output.setRegion(outputX, outputY, multiple, multiple);
         }
         outputX += multiple;
      }
      outputY += multiple;
   }

   return output;
}

/** The boxed class for a primitive type, else the class itself. */
public static final Class toJavaBoxedClass(KClass kClass) {
   // A non-primitive class is returned as is.
   Class type = ((ClassBasedDeclarationContainer) kClass).getJClass();
   if (!type.isPrimitive()) {
     return type;
   }
   // Each primitive maps by name to its wrapper, so int gives Integer and void gives Void.
   switch (type.getName()) {
      case "double":
         return Double.class;
      case "int":
         return Integer.class;
      case "byte":
         return Byte.class;
      case "char":
         return Character.class;
      case "long":
         return Long.class;
      case "void":
         return Void.class;
      case "boolean":
         return Boolean.class;
      case "float":
         return Float.class;
      case "short":
         return Short.class;
      default:
         return type;
   }
}

/** True when the guard service is running. */
public static boolean isGuardServiceRunning() {
   // Reads the static instance field, so the answer is non-null presence of a running GuardService
   // instance, not a query to the system.
   return GuardService.instance != null;
}

/**
 * Lists passthrough TV inputs that are neither hidden nor child inputs, with
 * their custom label if one is set. Empty if the TV input service is missing
 * or listing fails.
 */
public static List listTvPassthroughInputs(Context ctx) {
   // The instanceof check also covers a null service, so devices without TV input support skip to
   // the default list.
   Object service = ctx.getSystemService("tv_input");
   TvInputManager manager;
   if (service instanceof TvInputManager) {
     manager = (TvInputManager)service;
   } else {
     manager = null;
   }

   // EmptyValues.instance is returned as is when there is no manager or when listing throws, because the result
   // replaces it only after the loop completes.
   List inputs = EmptyValues.instance;
   if (manager == null) {
      return inputs;
   }

   try {
      List<TvInputInfo> all = manager.getTvInputList();
      ArrayList passthrough = new ArrayList<>();
      for (TvInputInfo info : all) {
         // Only top-level, visible passthrough inputs are kept; child inputs, which have a parent
         // id, are left out.
         if (info.isPassthroughInput() && info.getParentId() == null && !info.isHidden(ctx)) {
            passthrough.add(info);
         }
      }

      ArrayList result = new ArrayList<>(IterablesKt.sizeOrDefault(passthrough));
      for (TvInputInfo info : (ArrayList<TvInputInfo>) passthrough) {
         String id = info.getId();
         // A custom label set for the input wins; otherwise its own label is used.
         CharSequence label = info.loadCustomLabel(ctx);
         if (label == null) {
            label = info.loadLabel(ctx);
         }
         result.add(new InputInfo(id, label.toString()));
      }

      inputs = result;
   } catch (Exception ignored) {
   }

   return inputs;
}

/** Installs [apk] over this app through a PackageInstaller session. */
public static void installApk(SyncService service, File apk) {
   try {
      try {
         // Lifting the install restriction is tried only as device owner, and a failure is logged
         // without stopping the install.
         if (KioskPolicy.isDeviceOwner(service)) {
            KioskPolicy.getDevicePolicyManager(service).clearUserRestriction(KioskPolicy.getAdminComponent(service), "no_install_unknown_sources");
         }
      } catch (Exception e) {
         Log.w("ValsaVo.Updater", "could not lift install restriction", e);
      }

      PackageInstaller installer = service.getPackageManager().getPackageInstaller();
      // The session targets this app's own package name.
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
      params.setAppPackageName(service.getPackageName());
      int sessionId = installer.createSession(params);
      final PackageInstaller.Session session = installer.openSession(sessionId);

      try {
         // The APK is streamed into the session under one entry name, with its exact length
         // declared up front.
         OutputStream sessionOut = session.openWrite("valsavo.apk", 0L, apk.length());
         try {
            FileInputStream input = new FileInputStream(apk);
            try {
               copyStream(input, sessionOut);
            } catch (Throwable copyError) {
               closeFinally(input, copyError);
               throw copyError;
            }
            // The file stream closes first; fsync then needs the session stream still open, and
            // that stream closes before commit.
            closeFinally(input, null);
            session.fsync(sessionOut);
         } catch (Throwable writeError) {
            closeFinally(sessionOut, writeError);
            throw writeError;
         }
         closeFinally(sessionOut, null);

         int flags = Build.VERSION.SDK_INT >= 31 ? 167772160 : 134217728;
         // The session id is the request code, so each install gets its own broadcast to
         // UpdateReceiver; the flags depend on the platform level.
         PendingIntent callback = PendingIntent.getBroadcast(service, sessionId, new Intent(service, UpdateReceiver.class), flags);
         // commit returns at once, and the install outcome reaches UpdateReceiver through the
         // intent sender, not this method.
         session.commit(callback.getIntentSender());
      } catch (Throwable sessionError) {
         closeFinally(session, sessionError);
         throw sessionError;
      }
      // The session is closed after commit on success; on failure closeFinally attaches any close
      // error to the thrown one.
      closeFinally(session, null);
   } catch (Throwable error) {
      // IOException and other checked errors from the session leave unchecked, so callers such as
      // applyUpdate catch them as Exception.
      throw rethrow(error);
   }
}

/**
 * Apps launchable on the TV (leanback + launcher), excluding ourselves,
 * sorted by display label.
 */
public static List listLauncherApps(Context context) {
   PackageManager pm = context.getPackageManager();
   LinkedHashMap found = new LinkedHashMap<>();

   // Leanback launchers are queried first, so a package found under both categories keeps its
   // leanback label.
   for (String cat : (List<String>) ListsKt.listOf((Object[]) new String[]{"android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER"})) {
      Intent intent = (new Intent("android.intent.action.MAIN")).addCategory(cat);
      for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
         String pkg = info.activityInfo.packageName;
         // This app is left out, and each package appears once, from the first activity found for
         // it.
         if (!Objects.equals(pkg, context.getPackageName()) && !found.containsKey(pkg)) {
            found.put(pkg, new AppInfo(pkg, info.loadLabel(pm).toString()));
         }
      }
   }

   Collection apps = found.values();
   Comparator comparator = new LabelComparator();
   List sorted;
   // A list of zero or one app needs no sort and goes through CollectionsKt.toList; larger lists
   // are sorted as an array with LabelComparator.
   if (apps.size() <= 1) {
      sorted = CollectionsKt.toList(apps);
   } else {
      Object[] array = apps.toArray(new Object[0]);
      if (array.length > 1) {
         Arrays.sort(array, comparator);
      }
      sorted = Arrays.asList(array);
   }
   return sorted;
}

/** Status report of this device: app, mode, lock state, screen, capabilities and system info. */
public static JSONObject buildStatusJson(Context ctx) {
   try {
      KioskActions actions = KioskActions.configInstance;
      // Config is read once, so every field in this report comes from the same config snapshot.
      Config cfg = actions.getConfig();
      String version = "?";

      try {
         version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
      } catch (Exception ignored) {
      }

      JSONObject status = new JSONObject();
      status.put("app_version", version);
      status.put("build", "direct");
      status.put("mode", KioskActions.getMode());
      status.put("device_owner", KioskPolicy.isDeviceOwner(ctx));
      status.put("lock_task", KioskPolicy.isLockTaskActive(ctx));
      status.put("lock_down", KioskPolicy.isLockDownActive(ctx));
      status.put("lock_down_active", KioskPolicy.isLockTaskActive(ctx) || shouldLock(ctx));
      status.put("screensaver_control", ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0);
      status.put("locked", cfg.locked);
      // A maintenance time that is no longer active is reported as 0 rather than as the stale
      // stored value.
      status.put("maintenance_until", KioskActions.isMaintenanceActive()?KioskActions.maintenanceUntil():0L);
      status.put("screen", UiDispatcher.ready ? "off" : (UiDispatcher.busy ? "screensaver" : UiDispatcher.currentScreen));
      // Screen state takes the same precedence as the "screen" field: ready means off, then busy
      // means screensaver, else the current screen name.
      String screen = "screensaver";
      if (UiDispatcher.ready) {
         screen = "off";
      } else if (!UiDispatcher.busy) {
         screen = UiDispatcher.currentScreen;
      }

      // The foreground app is reported only while the screen is "app" and is empty otherwise.
      status.put("current_app", Objects.equals(screen, "app") ? UiDispatcher.currentApp : "");
      ArrayList capabilities = new ArrayList<>(ListsKt.listOf((Object[]) new String[]{"message", "volume", "screen_on", "usage"}));
      // screen_off, sign_out and reboot are offered only with device owner or the guard service;
      // the other four and self_update are always listed.
      if (KioskPolicy.isDeviceOwner(ctx) || isGuardServiceRunning()) {
         capabilities.add("screen_off");
      }

      if (KioskPolicy.isDeviceOwner(ctx) || isGuardServiceRunning()) {
         CollectionsKt.addAll(capabilities, ListsKt.listOf((Object[]) new String[]{"sign_out", "reboot"}));
      }

      capabilities.add("self_update");
      status.put("capabilities", new JSONArray(capabilities));
      long versionCode = 0L;

      try {
         // A failed lookup reports version code 0, as the version name falls back to "?".
         versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
      } catch (Exception ignored) {
      }
      status.put("app_version_code", versionCode);
      status.put("update_result", actions.loadLastUpdateResult());
      // No site-local IPv4 address is reported as an empty string.
      String ip = getLocalIpv4Address();
      status.put("ip", ip == null ? "" : ip);
      status.put("uptime_s", SystemClock.elapsedRealtime() / 1000L);
      status.put("android", Build.VERSION.RELEASE);
      status.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      status.put("guest_name", cfg.guestName);
      status.put("last_guest_reset", KioskActions.prefs.getLong("last_guest_reset", 0L));
      status.put("config_version", KioskActions.getPref("config_version_hash", ""));
      status.put("time", System.currentTimeMillis());
      return status;
   } catch (Throwable error) {
      throw rethrow(error);
   }
}

public static List singletonListOf(Object element) {
   return Collections.singletonList(element);
}

/** First site-local IPv4 address of an up, non-loopback interface, or null. */
public static String getLocalIpv4Address() {
   String hostAddress = null;

   try {
      // getNetworkInterfaces can return null, which makes Collections.list throw; the catch below
      // then yields null.
      ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      ArrayList activeInterfaces = new ArrayList<>();
      for (NetworkInterface netIf : interfaces) {
         if (netIf.isUp() && !netIf.isLoopback()) {
            activeInterfaces.add(netIf);
         }
      }

      ArrayList addresses = new ArrayList<>();
      for (NetworkInterface netIf : (ArrayList<NetworkInterface>) activeInterfaces) {
         CollectionsKt.addAll(addresses, Collections.list(netIf.getInetAddresses()));
      }

      ArrayList ipv4Addresses = new ArrayList<>();
      for (Object address : addresses) {
         if (address instanceof Inet4Address) {
            ipv4Addresses.add(address);
         }
      }

      Inet4Address ipv4Address = null;
      for (Object address : ipv4Addresses) {
         // isSiteLocalAddress matches 10/8, 172.16/12 and 192.168/16, and the first match in
         // interface order wins, so public or link-local addresses are never returned.
         if (((Inet4Address) address).isSiteLocalAddress()) {
            ipv4Address = (Inet4Address) address;
            break;
         }
      }

      if (ipv4Address != null) {
         hostAddress = ipv4Address.getHostAddress();
      }
      return hostAddress;
   } catch (Exception ignored) {
   }

   return hostAddress;
}

public static int hashMapCapacity(int expectedSize) {
   // Negative sizes are returned unchanged.
   if (expectedSize < 0) {
      return expectedSize;
   } else {
      // Below 3 the capacity is size + 1; otherwise it is size / 0.75 + 1, so 12 gives 17 and
      // avoids a resize at the 0.75 load factor. At 2^30 and above it is Integer.MAX_VALUE.
      return expectedSize < 3?expectedSize + 1:(expectedSize < 1073741824?(int)((float)expectedSize / 0.75F + 1.0F):Integer.MAX_VALUE);
   }
}

/**
 * Downloads and installs the update described by [spec] when it is newer,
 * checksummed and allowed; returns a message on the outcome. Unless [forced],
 * it waits for the home screen and retries a version at most every 6 hours.
 */
public static String applyUpdate(SyncService service, JSONObject spec, boolean forced) {
   long versionCode = spec.optLong("version_code");
   String url = spec.optString("url");
   String sha256 = spec.optString("sha256");
   // Lowercased so that an upper-case hex hash matches; its length must be exactly 64.
   String expectedSha = sha256.toLowerCase(Locale.ROOT);
   if (versionCode > 0L) {
      if (url.length() != 0 && expectedSha.length() == 64) {
         long current = 0L;

         try {
            // If the installed version cannot be read it counts as 0, so any positive version_code
            // counts as newer.
            current = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).getLongVersionCode();
         } catch (Exception ignored) {
         }

         if (versionCode <= current) {
            return "Already up to date";
         }

         // Without device owner both the guard service and permission to install unknown apps are
         // required.
         if (!KioskPolicy.isDeviceOwner(service)) {
            if (!isGuardServiceRunning()) {
               return "Updates need device owner or the lock-down service";
            }
            if (!service.getPackageManager().canRequestPackageInstalls()) {
               return "Allow ValsaVo to install unknown apps (see SETUP.md) to update without device owner";
            }
         }

         // This check happens before the flag is set below, so only calls that arrive while a
         // download or install is under way are turned away.
         if (updateInProgress) {
            return "An update is already being installed";
         }

         // forced skips both the home-screen wait and the retry window.
         if (!forced) {
            if (!Objects.equals(UiDispatcher.currentScreen, "home")) {
               return "Waiting for the home screen";
            }

            // last attempt is stored as "<versionCode>@<millis>"
            String lastAttemptPref = KioskActions.prefs.getString("last_update_attempt", "");
            List parts = StringUtils.split(lastAttemptPref == null ? "" : lastAttemptPref, new String[]{"@"});
            // The window applies only to the same version: a stored "41@..." never delays version
            // 42.
            if (parts.size() == 2 && Objects.equals(parts.get(0), String.valueOf(versionCode))) {
               long now = System.currentTimeMillis();
               String attemptText = (String) parts.get(1);
               // checkRadix runs once before the manual parse below, which always uses radix 10.
               checkRadix();
               int length = attemptText.length();
               Long lastAttempt = null;
               if (length != 0) {
                  char first = attemptText.charAt(0);
                  // The limit starts at -Long.MAX_VALUE for a positive number and becomes
                  // Long.MIN_VALUE after a '-' sign; a lone sign or another leading character
                  // below '0' cannot be parsed.
                  long limit = -9223372036854775807L;
                  int index = 0;
                  boolean isNegative = false;
                  boolean parsable = true;
                  if (first < '0') {
                     if (length == 1) {
                        parsable = false;
                     } else if (first == '-') {
                        isNegative = true;
                        limit = Long.MIN_VALUE;
                        index = 1;
                     } else if (first == '+') {
                        index = 1;
                     } else {
                        parsable = false;
                     }
                  }

                  if (parsable) {
                     // accumulates negatively to reach Long.MIN_VALUE without overflow
                     long limitForMaxRadix = -256204778801521550L;
                     // limitForMaxRadix equals Long.MIN_VALUE / 36; the tighter bound limit / 10
                     // replaces it the first time result goes below it, and a second pass below
                     // that bound is an overflow.
                     long limitBeforeMul = limitForMaxRadix;
                     long result = 0L;
                     for (; index < length; index++) {
                        int digit = Character.digit((int) attemptText.charAt(index), 10);
                        if (digit < 0) {
                           parsable = false;
                           break;
                        }
                        if (result < limitBeforeMul) {
                           if (limitBeforeMul != limitForMaxRadix) {
                              parsable = false;
                              break;
                           }
                           limitBeforeMul = limit / 10;
                           if (result < limitBeforeMul) {
                              parsable = false;
                              break;
                           }
                        }
                        result *= 10;
                        // Checking against limit + digit before subtracting keeps the value from
                        // passing the limit, so "9223372036854775808" without a sign is rejected
                        // instead of wrapping.
                        if (result < limit + digit) {
                           parsable = false;
                           break;
                        }
                        result -= digit;
                     }

                     if (parsable) {
                        // The value was built as a negative, so it is negated back unless a '-'
                        // sign was read.
                        lastAttempt = isNegative ? Long.valueOf(result) : Long.valueOf(-result);
                     }
                  }
               }

               // An unparsable time counts as 0 and so never delays. With "42@1000" and now at
               // 3601000, the gap of 3600000 is below 21600000, so the call answers "Retrying
               // later".
               if (now - (lastAttempt != null ? lastAttempt.longValue() : 0L) < 21600000L) {
                  return "Retrying later";
               }
            }
         }

         // The attempt is recorded before the download starts, so an attempt that ends in an error
         // still counts toward the 6-hour window.
         synchronized (AppUtils.class) {
            // Checked again together with the set, so two calls at once can't both start a download.
            if (updateInProgress) {
               return "An update is already being installed";
            }
            updateInProgress = true;
         }
         KioskActions actions = KioskActions.configInstance;
         String savePref = versionCode + "@" + System.currentTimeMillis();
         KioskActions.savePref("last_update_attempt", savePref);
         File apk = new File(service.getCacheDir(), "update.apk");

         try {
            // The file is fetched from url resolved against the stored server_url with the device
            // token, and the string downloadUpdate returns must equal the lowercased expected hash
            // before anything is installed.
            if (!KioskActions.downloadToFile(KioskActions.resolveUrl(KioskActions.getPref("server_url", ""), url), KioskActions.getPref("device_token", ""), apk).equals(expectedSha)) {
               KioskActions.saveUpdateResult("Download was corrupted (checksum mismatch)");
               return actions.loadLastUpdateResult();
            }

            // "Installing" is recorded as soon as the session is committed; the actual install
            // outcome arrives later through UpdateReceiver.
            installApk(service, apk);
            KioskActions.saveUpdateResult("Installing version " + versionCode);
            return actions.loadLastUpdateResult();
         } catch (Exception e) {
            Log.w("ValsaVo.Updater", "update failed", e);
            KioskActions.saveUpdateResult("Update failed: " + e.getMessage());
            return actions.loadLastUpdateResult();
         } finally {
            // Cleared on every exit after the flag was set, including a checksum mismatch and
            // thrown errors.
            updateInProgress = false;
         }
      } else {
         return "Invalid update information";
      }
   } else {
      return "Invalid update information";
   }
}

/** Parses an "H:MM" or "HH:MM" time string into minutes since midnight, else null. */
public static Integer parseTimeOfDay(String hhmm) {
   // Hours accept one or two digits and minutes exactly two; values are not range-checked, so
   // "7:05" gives 425 and "25:70" gives 1570.
   Pattern pattern = Pattern.compile("^(\\d{1,2}):(\\d{2})$");
   String input = StringUtils.trim(hhmm).toString();
   Matcher matcher = pattern.matcher(input);
   MatcherMatchResult match;
   if (!matcher.find(0)) {
      match = null;
   } else {
      match = new MatcherMatchResult(matcher, input);
   }
   if (match == null) {
      return null;
   }

   if (match.groupValues == null) {
      match.groupValues = new GroupValues(match);
   }
   GroupValues groups = match.groupValues;
   // Groups 1 and 2 hold only digits because of the pattern, so parseInt cannot fail here.
   int minutes = Integer.parseInt(groups.get(1)) * 60;
   if (match.groupValues == null) {
      match.groupValues = new GroupValues(match);
   }
   groups = match.groupValues;
   return Integer.parseInt(groups.get(2)) + minutes;
}

public static final AlertDialog showDialog(AlertDialog.Builder builder) {
   // The dialog is already shown when styleDialog receives it.
   AlertDialog dialog = builder.show();
   KioskActions.styleDialog(dialog);
   return dialog;
}

/** Starts the sync service in the foreground; [poke] asks it to sync right away. */
public static void startSyncService(Context ctx, boolean poke) {
   Intent intent = new Intent(ctx, SyncService.class);
   // Without poke the service starts with no action.
   if(poke) {
      intent.setAction("com.valsavo.launcher.SYNC_NOW");
   }

   try {
      // Any start failure is only logged, and the caller gets no sign that the service did not
      // start.
      ctx.startForegroundService(intent);
   } catch(Exception e) {
      Log.w("ValsaVo.Sync", "Could not start service", e);
   }

}

/** Wakes the screen with a short wake lock and brings the launcher to the front. */
public static CommandResult wakeScreen(Context ctx) {
   CommandResult result;
   try {
      PowerManager pm = ctx.getSystemService(PowerManager.class);
      // The timed acquire releases the wake lock by itself after 5000 ms, so nothing here has to
      // release it.
      pm.newWakeLock(805306394, "valsavo:screen-on").acquire(5000L);

      try {
         // A failure to bring the launcher forward is only logged, and the result still reports
         // success.
         ctx.startActivity((new Intent(ctx, LauncherActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
      } catch (Exception e) {
         Log.w("ValsaVo.Actions", "bringHome", e);
      }

      // The message depends on whether the device is interactive right after the wake lock is
      // taken.
      result = new CommandResult(pm.isInteractive()?"Turned on":"Asked the TV to turn on", true);
   } catch (Exception e) {
      Log.w("ValsaVo.Power", "turnOn", e);
      String message = e.getMessage();
      if (message == null) {
         message = "Failed";
      }

      // Failures report the exception message, or "Failed" when it has none, with success false.
      result = new CommandResult(message, false);
   }

   return result;
}

public static IntRange intRangeUntil(int from, int until) {
   // The end passed on is until - 1, so (0, 5) gives new IntRange(0, 4); at Integer.MIN_VALUE that
   // subtraction would overflow, so IntRange.EMPTY is returned instead.
   if (until <= Integer.MIN_VALUE) {
      return IntRange.Companion.getEMPTY();
   }
   return new IntRange(from, until - 1);
}

/** Human-friendly remaining wait, e.g. "30 seconds" / "4 minutes" / "2 hours". */
public static String formatRemaining(long millis) {
   // Every unit is rounded up: 29500 ms gives 30 seconds, 90000 ms gives 91 seconds and so 2
   // minutes, and 3600000 ms gives 2 hours.
   long seconds = millis / 1000L + 1L;
   return seconds < 60L?seconds + " seconds":(seconds < 3600L?(seconds / 60L + 1L) + " minutes":(seconds / 3600L + 1L) + " hours");
}

/** Builds the "WIFI:" QR payload for joining the given network. */
public static String buildWifiQrPayload(String ssid, String password, String security) {
   String sec;
   // An empty password forces "nopass" whatever security was passed.
   if (password.length() == 0 || security.equalsIgnoreCase("nopass")) {
      sec = "nopass";
   } else if (StringUtils.isBlank(security)) {
      sec = "WPA";
   } else {
      sec = security.toUpperCase(Locale.ROOT);
   }
   // With "nopass" the P: field is left out, giving WIFI:T:nopass;S:<escaped ssid>;; with the
   // closing double semicolon.
   String passPart = sec.equals("nopass")?"" : "P:" + escapeWifiValue(password) + ";";
   return "WIFI:T:" + sec + ";S:" + escapeWifiValue(ssid) + ";" + passPart + ";";
}

/** Throws [thrown] without declaring it. */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
   // T is inferred as RuntimeException at each call site, so checked exceptions pass through
   // undeclared; callers write throw rethrow(e) so the compiler treats the call as never
   // returning.
   throw (T) thrown;
}
}
