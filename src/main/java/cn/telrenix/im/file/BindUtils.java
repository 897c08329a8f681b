/*
 * Colours the file cell's type badge by file extension and always shows the same sheet icon on
 * top.
 */
package cn.telrenix.im.file;

import android.widget.FrameLayout;
import android.widget.ImageView;

/** The file cell's type badge: a sheet on a colour that tells the file's family. */
public final class BindUtils {
    private BindUtils() {
    }

    public static void bindFileTypeView(String fileType, FrameLayout typeLayout, ImageView typeIv) {
        // The colour comes from typeColor's resource id and is resolved through the badge's own
        // context.
        typeLayout.setBackgroundColor(typeLayout.getContext().getColor(typeColor(fileType)));
        typeIv.setImageResource(R.mipmap.ic_file_type);
    }

    private static int typeColor(String fileType) {
        // A null type is treated as an empty string and falls to the default colour. Matching is
        // case-sensitive, so "PDF" also gets the default colour rather than the pdf one.
        switch (fileType == null ? "" : fileType) {
            case "pdf":
                return R.color.file_type_pdf;
            case "doc":
            case "docx":
            case "txt":
                return R.color.file_type_word;
            case "xls":
            case "xlsx":
            case "csv":
                return R.color.file_type_excel;
            case "ppt":
            case "pptx":
                return R.color.file_type_ppt;
            case "zip":
            case "rar":
            case "7z":
                return R.color.file_type_archive;
            default:
                return R.color.file_type_other;
        }
    }
}
