/*
 * Exposes two actions to a Cordova web page: sending an existing PDF file to the Android print
 * framework, and opening the system print settings screen. execute checks the JSON arguments and
 * passes them to printPdf. printPdf builds a PrintDocumentAdapter that streams the file's bytes
 * unchanged, turns the paper-size name into a MediaSize, and starts a PrintJob through
 * PrintManager. A background thread then polls that job once a second and resolves the
 * CallbackContext with a success or error message. Errors found before the job starts are thrown
 * back to Cordova as JSONException and are not sent through the callback.
 */
package com.evvemex.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin whose only entry point is execute. It holds no fields, so each call works only on
 * its own arguments and the plugin's activity.
 */
public class PrintPlugin extends CordovaPlugin {

    /**
     * Dispatches on the action name and reads args by position: index 0 is the file path, 1 the
     * copy count and 2 the paper-size name for printPdf, while printSetting reads none. Returning
     * true says the action was handled; returning false lets Cordova treat the action as unknown.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException
    {
        // Action names are matched exactly and case-sensitively, so "PrintPdf" falls through to
        // return false.
        if (action.equals("printPdf")){//打印pdf文档
            // getString throws JSONException when index 0 is absent, so a missing path never
            // reaches the checks below.
            String printFilePath = args.getString(0);
            // An empty path is rejected with an error message before any File is built.
            if(printFilePath==null || printFilePath.equals(""))throw new JSONException("参数的错误");
            //文件是否存在
            File printFile=new File(printFilePath);
            // Existence is checked only here, before the job starts. The file is opened again
            // later in onWrite, and if it has gone by then the write fails through onWriteFailed
            // instead of this exception.
            if(!printFile.exists())throw new JSONException("文件不存在");
            // getInt throws JSONException when index 1 is missing or cannot be read as a number.
            int copyNum=args.getInt(1);
            // Counts below one are raised to one, so 0 and -3 both become 1.
            if(copyNum<1)copyNum=1;
            // Paper-size name such as ISO_A4. printPdf matches it exactly and falls back to A4 for
            // any name it does not know.
            String printArea=args.getString(2);
            // printPdf returns as soon as the job is submitted; the callback is resolved later
            // from the polling thread.
            printPdf(callbackContext,printFile,copyNum,printArea);
            // true here only means the action was accepted; the print result arrives
            // asynchronously through the callback.
            return true;
        }else if(action.equals("printSetting")){//打开系统的打印管理设置
            // Declared final so the Runnable below can reach it.
            final Activity activity = this.cordova.getActivity();
            // Posts the intent launch to the activity's UI thread; execute returns true at once
            // without waiting for the launch.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ACTION_PRINT_SETTINGS opens the system screen for print services and
                    // printers.
                    Intent settingIntent = new Intent(Settings.ACTION_PRINT_SETTINGS);
                    activity.startActivity(settingIntent);
                }
            });
            return true;
        }
        // Reached by any action name other than the two above.
        return false;
    }


    /**
     * 打印pdf文档
     * @param callbackContext       插件反馈接口
     * @param printFile        打印文档
     * @param copyNum          打印的份数
     * @param printArea        打印配置 eg： ISO_A4;
     */
    private void printPdf(final CallbackContext callbackContext, File printFile, int copyNum, String printArea) throws JSONException {
        // Every step from fetching the PrintManager to starting the poll thread sits in this try,
        // so a failure anywhere in setup surfaces as the JSONException at the end.
        try {
            //取出打印服务对象
            PrintManager printManager = (PrintManager) cordova.getActivity().getSystemService(Context.PRINT_SERVICE);

            //打印适配器
            PrintDocumentAdapter printDocumentAdapter = new PrintDocumentAdapter() {
                // The print framework calls this when the print attributes change, for example
                // when the user picks another paper size. The PDF is not reflowed, so each call
                // reports the same document info.
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

                    // A cancelled layout is reported through onLayoutCancelled so the framework
                    // stops waiting for this pass. Otherwise the document is described as
                    // CONTENT_TYPE_DOCUMENT named "print pdf document", with no page count set.
                    // The true flag tells the framework the layout changed, so it asks for content
                    // again through onWrite.
                    if (cancellationSignal.isCanceled()) {
                        //已取消则通知布局取消
                        callback.onLayoutCancelled();
                    } else {
                        //通知系统的打印文档的名称和它的内容类型
                        callback.onLayoutFinished(new PrintDocumentInfo.Builder("print pdf document").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
                    }
                }

                // Copies the whole PDF into the destination whatever pages were requested, then
                // reports ALL_PAGES as written.
                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                    // Both streams start as null so the finally block can tell which of them was
                    // actually opened.
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        // Opens the file passed to printPdf. The anonymous class can use that
                        // parameter because it is never reassigned, which makes it effectively
                        // final.
                        input = new FileInputStream(printFile);
                        // Writes straight into the descriptor supplied by the framework, so the
                        // bytes reach it exactly as read from the file.
                        output = new FileOutputStream(destination.getFileDescriptor());
                        // Copy buffer of 1024 bytes. A 2,500-byte file is copied in three reads of
                        // 1024, 1024 and 452 bytes, and then read returns -1 and the loop ends.
                        byte[] buf = new byte[1024];
                        int bytesRead;
                        // read returns -1 at end of file and, with a non-empty buffer, never
                        // returns 0, so the > 0 test ends the loop exactly at the end of the file.
                        while ((bytesRead = input.read(buf)) > 0) {
                            // Only the bytesRead bytes filled by this read are written, so the
                            // short last chunk does not carry stale data from the previous read.
                            output.write(buf, 0, bytesRead);
                        }
                        // Reached only after the whole file is copied. If an exception leaves the
                        // loop, the framework is told the write failed.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (FileNotFoundException ee) {
                        // A file deleted or unreadable since execute checked it lands here, and
                        // its message is passed to the framework as the failure reason.
                        callback.onWriteFailed(ee.getMessage());
                    } catch (Exception e) {
                        // Any other error, such as an IOException during the copy, is reported to
                        // the framework in the same way.
                        callback.onWriteFailed(e.getMessage());
                    } finally {
                        // Runs after onWriteFinished or onWriteFailed has already been called, so
                        // an error while closing can only be logged, not reported to the
                        // framework.
                        try {
                            // The null checks skip streams that were never opened; for example,
                            // output stays null when opening the input file failed.
                            if (input != null) input.close();
                            if (output != null) output.close();
                        } catch (IOException e) {
                            // Close errors go only to the stack-trace log.
                            e.printStackTrace();
                        }
                    }
                }
            };

            // Colour mode is fixed to colour for every job; the trailing comment names the
            // monochrome alternative.
            int colorModel = PrintAttributes.COLOR_MODE_COLOR;//COLOR_MODE_MONOCHROME为黑白 COLOR_MODE_COLOR彩色
            // Holds the chosen MediaSize whatever the paper name is; the second switch below sets
            // it.
            PrintAttributes.MediaSize iso_a4;
            // -1 means no name matched; it reaches the default case of the next switch.
            int paIndex = -1;
            // The first switch turns the exact, case-sensitive name into an index from 0 to 92,
            // and the second maps that index to the MediaSize constant of the same name. For
            // example, "ISO_B5" gives 16 and then MediaSize.ISO_B5, while "iso_b5" or "B5" leave
            // -1 and end as ISO_A4.
            switch (printArea) {
                // Indexes 0 to 10 are ISO A0 to A10, in order.
                case "ISO_A0":
                    paIndex = 0;
                    break;
                case "ISO_A1":
                    paIndex = 1;
                    break;
                case "ISO_A2":
                    paIndex = 2;
                    break;
                case "ISO_A3":
                    paIndex = 3;
                    break;
                case "ISO_A4":
                    paIndex = 4;
                    break;
                case "ISO_A5":
                    paIndex = 5;
                    break;
                case "ISO_A6":
                    paIndex = 6;
                    break;
                case "ISO_A7":
                    paIndex = 7;
                    break;
                case "ISO_A8":
                    paIndex = 8;
                    break;
                case "ISO_A9":
                    paIndex = 9;
                    break;
                case "ISO_A10":
                    paIndex = 10;
                    break;
                // Indexes 11 to 21 are ISO B0 to B10.
                case "ISO_B0":
                    paIndex = 11;
                    break;
                case "ISO_B1":
                    paIndex = 12;
                    break;
                case "ISO_B2":
                    paIndex = 13;
                    break;
                case "ISO_B3":
                    paIndex = 14;
                    break;
                case "ISO_B4":
                    paIndex = 15;
                    break;
                case "ISO_B5":
                    paIndex = 16;
                    break;
                case "ISO_B6":
                    paIndex = 17;
                    break;
                case "ISO_B7":
                    paIndex = 18;
                    break;
                case "ISO_B8":
                    paIndex = 19;
                    break;
                case "ISO_B9":
                    paIndex = 20;
                    break;
                case "ISO_B10":
                    paIndex = 21;
                    break;
                // Indexes 22 to 32 are ISO C0 to C10.
                case "ISO_C0":
                    paIndex = 22;
                    break;
                case "ISO_C1":
                    paIndex = 23;
                    break;
                case "ISO_C2":
                    paIndex = 24;
                    break;
                case "ISO_C3":
                    paIndex = 25;
                    break;
                case "ISO_C4":
                    paIndex = 26;
                    break;
                case "ISO_C5":
                    paIndex = 27;
                    break;
                case "ISO_C6":
                    paIndex = 28;
                    break;
                case "ISO_C7":
                    paIndex = 29;
                    break;
                case "ISO_C8":
                    paIndex = 30;
                    break;
                case "ISO_C9":
                    paIndex = 31;
                    break;
                case "ISO_C10":
                    paIndex = 32;
                    break;
                // Indexes 33 to 44 are the NA sheet and index-card names, ending with NA_FOOLSCAP.
                case "NA_LETTER":
                    paIndex = 33;
                    break;
                case "NA_GOVT_LETTER":
                    paIndex = 34;
                    break;
                case "NA_LEGAL":
                    paIndex = 35;
                    break;
                case "NA_JUNIOR_LEGAL":
                    paIndex = 36;
                    break;
                case "NA_LEDGER":
                    paIndex = 37;
                    break;
                case "NA_TABLOID":
                    paIndex = 38;
                    break;
                case "NA_INDEX_3X5":
                    paIndex = 39;
                    break;
                case "NA_INDEX_4X6":
                    paIndex = 40;
                    break;
                case "NA_INDEX_5X8":
                    paIndex = 41;
                    break;
                case "NA_MONARCH":
                    paIndex = 42;
                    break;
                case "NA_QUARTO":
                    paIndex = 43;
                    break;
                case "NA_FOOLSCAP":
                    paIndex = 44;
                    break;
                // 45 to 48 are ANSI C to F, and 49 to 55 are the NA_ARCH sizes followed by
                // NA_SUPER_B.
                case "ANSI_C":
                    paIndex = 45;
                    break;
                case "ANSI_D":
                    paIndex = 46;
                    break;
                case "ANSI_E":
                    paIndex = 47;
                    break;
                case "ANSI_F":
                    paIndex = 48;
                    break;
                case "NA_ARCH_A":
                    paIndex = 49;
                    break;
                case "NA_ARCH_B":
                    paIndex = 50;
                    break;
                case "NA_ARCH_C":
                    paIndex = 51;
                    break;
                case "NA_ARCH_D":
                    paIndex = 52;
                    break;
                case "NA_ARCH_E":
                    paIndex = 53;
                    break;
                case "NA_ARCH_E1":
                    paIndex = 54;
                    break;
                case "NA_SUPER_B":
                    paIndex = 55;
                    break;
                // 56 and 57 are the ROC sizes, and 58 to 68 are the PRC sizes, with PRC_16K last
                // at 68.
                case "ROC_8K":
                    paIndex = 56;
                    break;
                case "ROC_16K":
                    paIndex = 57;
                    break;
                case "PRC_1":
                    paIndex = 58;
                    break;
                case "PRC_2":
                    paIndex = 59;
                    break;
                case "PRC_3":
                    paIndex = 60;
                    break;
                case "PRC_4":
                    paIndex = 61;
                    break;
                case "PRC_5":
                    paIndex = 62;
                    break;
                case "PRC_6":
                    paIndex = 63;
                    break;
                case "PRC_7":
                    paIndex = 64;
                    break;
                case "PRC_8":
                    paIndex = 65;
                    break;
                case "PRC_9":
                    paIndex = 66;
                    break;
                case "PRC_10":
                    paIndex = 67;
                    break;
                case "PRC_16K":
                    paIndex = 68;
                    break;
                // Indexes 69 to 71 are the three OM sizes.
                case "OM_PA_KAI":
                    paIndex = 69;
                    break;
                case "OM_DAI_PA_KAI":
                    paIndex = 70;
                    break;
                case "OM_JUURO_KU_KAI":
                    paIndex = 71;
                    break;
                // The JIS B sizes run in reverse here: JIS_B10 is 72 and JIS_B0 is 82, unlike the
                // ISO series above, which counts upward.
                case "JIS_B10":
                    paIndex = 72;
                    break;
                case "JIS_B9":
                    paIndex = 73;
                    break;
                case "JIS_B8":
                    paIndex = 74;
                    break;
                case "JIS_B7":
                    paIndex = 75;
                    break;
                case "JIS_B6":
                    paIndex = 76;
                    break;
                case "JIS_B5":
                    paIndex = 77;
                    break;
                case "JIS_B4":
                    paIndex = 78;
                    break;
                case "JIS_B3":
                    paIndex = 79;
                    break;
                case "JIS_B2":
                    paIndex = 80;
                    break;
                case "JIS_B1":
                    paIndex = 81;
                    break;
                case "JIS_B0":
                    paIndex = 82;
                    break;
                // 83 is JIS_EXEC, and 84 to 92 are the JPN names, ending at JPN_OE_PHOTO_L.
                case "JIS_EXEC":
                    paIndex = 83;
                    break;
                case "JPN_CHOU4":
                    paIndex = 84;
                    break;
                case "JPN_CHOU3":
                    paIndex = 85;
                    break;
                case "JPN_CHOU2":
                    paIndex = 86;
                    break;
                case "JPN_HAGAKI":
                    paIndex = 87;
                    break;
                case "JPN_OUFUKU":
                    paIndex = 88;
                    break;
                case "JPN_KAHU":
                    paIndex = 89;
                    break;
                case "JPN_KAKU2":
                    paIndex = 90;
                    break;
                case "JPN_YOU4":
                    paIndex = 91;
                    break;
                case "JPN_OE_PHOTO_L":
                    paIndex = 92;
                    break;
            }
            // Each index from 0 to 92 matches exactly one case below, so any name recognised by
            // the first switch gets its own constant here.
            switch (paIndex) {
                case 0:
                    // Cases follow the same order as the first switch. Inserting a name there
                    // without shifting these cases would map it to the wrong size.
                    iso_a4 = PrintAttributes.MediaSize.ISO_A0;
                    break;
                case 1:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A1;
                    break;
                case 2:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A2;
                    break;
                case 3:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A3;
                    break;
                case 4:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A4;
                    break;
                case 5:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A5;
                    break;
                case 6:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A6;
                    break;
                case 7:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A7;
                    break;
                case 8:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A8;
                    break;
                case 9:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A9;
                    break;
                case 10:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A10;
                    break;
                case 11:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B0;
                    break;
                case 12:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B1;
                    break;
                case 13:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B2;
                    break;
                case 14:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B3;
                    break;
                case 15:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B4;
                    break;
                case 16:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B5;
                    break;
                case 17:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B6;
                    break;
                case 18:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B7;
                    break;
                case 19:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B8;
                    break;
                case 20:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B9;
                    break;
                case 21:
                    iso_a4 = PrintAttributes.MediaSize.ISO_B10;
                    break;
                case 22:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C0;
                    break;
                case 23:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C1;
                    break;
                case 24:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C2;
                    break;
                case 25:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C3;
                    break;
                case 26:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C4;
                    break;
                case 27:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C5;
                    break;
                case 28:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C6;
                    break;
                case 29:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C7;
                    break;
                case 30:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C8;
                    break;
                case 31:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C9;
                    break;
                case 32:
                    iso_a4 = PrintAttributes.MediaSize.ISO_C10;
                    break;
                case 33:
                    iso_a4 = PrintAttributes.MediaSize.NA_LETTER;
                    break;
                case 34:
                    iso_a4 = PrintAttributes.MediaSize.NA_GOVT_LETTER;
                    break;
                case 35:
                    iso_a4 = PrintAttributes.MediaSize.NA_LEGAL;
                    break;
                case 36:
                    iso_a4 = PrintAttributes.MediaSize.NA_JUNIOR_LEGAL;
                    break;
                case 37:
                    iso_a4 = PrintAttributes.MediaSize.NA_LEDGER;
                    break;
                case 38:
                    iso_a4 = PrintAttributes.MediaSize.NA_TABLOID;
                    break;
                case 39:
                    iso_a4 = PrintAttributes.MediaSize.NA_INDEX_3X5;
                    break;
                case 40:
                    iso_a4 = PrintAttributes.MediaSize.NA_INDEX_4X6;
                    break;
                case 41:
                    iso_a4 = PrintAttributes.MediaSize.NA_INDEX_5X8;
                    break;
                case 42:
                    iso_a4 = PrintAttributes.MediaSize.NA_MONARCH;
                    break;
                case 43:
                    iso_a4 = PrintAttributes.MediaSize.NA_QUARTO;
                    break;
                case 44:
                    iso_a4 = PrintAttributes.MediaSize.NA_FOOLSCAP;
                    break;
                case 45:
                    iso_a4 = PrintAttributes.MediaSize.ANSI_C;
                    break;
                case 46:
                    iso_a4 = PrintAttributes.MediaSize.ANSI_D;
                    break;
                case 47:
                    iso_a4 = PrintAttributes.MediaSize.ANSI_E;
                    break;
                case 48:
                    iso_a4 = PrintAttributes.MediaSize.ANSI_F;
                    break;
                case 49:
                    iso_a4 = PrintAttributes.MediaSize.NA_ARCH_A;
                    break;
                case 50:
                    iso_a4 = PrintAttributes.MediaSize.NA_ARCH_B;
                    break;
                case 51:
                    iso_a4 = PrintAttributes.MediaSize.NA_ARCH_C;
                    break;
                case 52:
                    iso_a4 = PrintAttributes.MediaSize.NA_ARCH_D;
                    break;
                case 53:
                    iso_a4 = PrintAttributes.MediaSize.NA_ARCH_E;
                    break;
                case 54:
                    iso_a4 = PrintAttributes.MediaSize.NA_ARCH_E1;
                    break;
                case 55:
                    iso_a4 = PrintAttributes.MediaSize.NA_SUPER_B;
                    break;
                case 56:
                    iso_a4 = PrintAttributes.MediaSize.ROC_8K;
                    break;
                case 57:
                    iso_a4 = PrintAttributes.MediaSize.ROC_16K;
                    break;
                case 58:
                    iso_a4 = PrintAttributes.MediaSize.PRC_1;
                    break;
                case 59:
                    iso_a4 = PrintAttributes.MediaSize.PRC_2;
                    break;
                case 60:
                    iso_a4 = PrintAttributes.MediaSize.PRC_3;
                    break;
                case 61:
                    iso_a4 = PrintAttributes.MediaSize.PRC_4;
                    break;
                case 62:
                    iso_a4 = PrintAttributes.MediaSize.PRC_5;
                    break;
                case 63:
                    iso_a4 = PrintAttributes.MediaSize.PRC_6;
                    break;
                case 64:
                    iso_a4 = PrintAttributes.MediaSize.PRC_7;
                    break;
                case 65:
                    iso_a4 = PrintAttributes.MediaSize.PRC_8;
                    break;
                case 66:
                    iso_a4 = PrintAttributes.MediaSize.PRC_9;
                    break;
                case 67:
                    iso_a4 = PrintAttributes.MediaSize.PRC_10;
                    break;
                case 68:
                    iso_a4 = PrintAttributes.MediaSize.PRC_16K;
                    break;
                case 69:
                    iso_a4 = PrintAttributes.MediaSize.OM_PA_KAI;
                    break;
                case 70:
                    iso_a4 = PrintAttributes.MediaSize.OM_DAI_PA_KAI;
                    break;
                case 71:
                    iso_a4 = PrintAttributes.MediaSize.OM_JUURO_KU_KAI;
                    break;
                case 72:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B10;
                    break;
                case 73:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B9;
                    break;
                case 74:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B8;
                    break;
                case 75:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B7;
                    break;
                case 76:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B6;
                    break;
                case 77:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B5;
                    break;
                case 78:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B4;
                    break;
                case 79:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B3;
                    break;
                case 80:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B2;
                    break;
                case 81:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B1;
                    break;
                case 82:
                    iso_a4 = PrintAttributes.MediaSize.JIS_B0;
                    break;
                case 83:
                    iso_a4 = PrintAttributes.MediaSize.JIS_EXEC;
                    break;
                case 84:
                    iso_a4 = PrintAttributes.MediaSize.JPN_CHOU4;
                    break;
                case 85:
                    iso_a4 = PrintAttributes.MediaSize.JPN_CHOU3;
                    break;
                case 86:
                    iso_a4 = PrintAttributes.MediaSize.JPN_CHOU2;
                    break;
                case 87:
                    iso_a4 = PrintAttributes.MediaSize.JPN_HAGAKI;
                    break;
                case 88:
                    iso_a4 = PrintAttributes.MediaSize.JPN_OUFUKU;
                    break;
                case 89:
                    iso_a4 = PrintAttributes.MediaSize.JPN_KAHU;
                    break;
                case 90:
                    iso_a4 = PrintAttributes.MediaSize.JPN_KAKU2;
                    break;
                case 91:
                    iso_a4 = PrintAttributes.MediaSize.JPN_YOU4;
                    break;
                case 92:
                    iso_a4 = PrintAttributes.MediaSize.JPN_OE_PHOTO_L;
                    break;
                // Reached with -1 for any unmatched name, which makes A4 the fallback size.
                default:
                    iso_a4 = PrintAttributes.MediaSize.ISO_A4;
            }
            //打印属性
            PrintAttributes printAttributes = new PrintAttributes.Builder()
                    .setColorMode(colorModel)
                    .setMediaSize(iso_a4)
                    .build();

            //打印作业
            PrintJob printJob = printManager.print("print pdf document", printDocumentAdapter
                    , printAttributes);

            //每秒轮询一次打印作业状态并回调结果
            new Thread(new Runnable() {
                // Runs on its own thread, so the one-second sleeps never block the thread that
                // called printPdf.
                @Override
                public void run() {
                    // Any exception while polling, including an interrupted sleep, becomes an
                    // error callback carrying its message.
                    try {
                        // Loops until the job reports completion, checking cancellation and
                        // failure on each pass. A job already complete at the first check gets
                        // success without any sleep.
                        while (!printJob.isCompleted()) {
                            // Each exit path calls the callback once and then returns, so success
                            // is never sent after an error.
                            if (printJob.isCancelled()) {
                                callbackContext.error("打印取消");
                                return;
                            } else if (printJob.isFailed()) {
                                // A failed job ends polling with an error message to the page.
                                callbackContext.error("打印失败");
                                return;
                            }
                            // Polls at a one-second interval. A job that completes 4.5 seconds
                            // after submission is seen as complete on the check at about 5
                            // seconds, after five sleeps.
                            Thread.sleep(1000);
                        }
                        // Sent only once isCompleted has become true.
                        callbackContext.success("打印完成");
                    } catch (Exception e) {
                        // Uses the exception's own message, which may be null.
                        callbackContext.error(e.getMessage());
                    }
                }
            }).start();
        }catch (Exception e){
            // Wraps any setup failure, such as an exception thrown by print, into a JSONException
            // that carries only the original message.
            throw new JSONException(e.getMessage());
        }
    }


}
