/*
 * File-message payload that carries a name, a size string, a local path and a remote URL, and
 * converts between JSON for the message layer and a Parcel. Encoding writes the size both as given
 * and as parsed bytes. Decoding prefers the byte count and falls back to the older size text, so
 * after decoding fileSize holds a decimal byte count. The Parcel constructor and writeToParcel
 * must handle fields in the same order.
 */
package cn.telrenix.im.file.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.chat.base.utils.FileSizeParser;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class GGFileContent extends WKMediaMessageContent {


    public String fileName;

    public String fileSize;

    /**
     * Both constructors fix type to 8, so an instance created empty for decodeMsg already carries
     * it before the JSON is read.
     */
    public GGFileContent(String fileName, String localPath, String fileSize) {
        this.fileName = fileName;
        this.localPath = localPath;
        this.fileSize = fileSize;
        this.type = 8;
    }

    public GGFileContent() {
        this.type = 8;
    }


    /**
     * A JSONException is only printed, and the partly filled object is still returned. url and
     * localPath are inherited fields.
     */
    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("fileName", fileName);
            jsonObject.put("fileSize", fileSize);
            jsonObject.put("fileSizeBytes", FileSizeParser.parseBytes(fileSize));
            jsonObject.put("localPath", localPath);
            jsonObject.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        if (jsonObject.has("type")) type = jsonObject.optInt("type");
        if (jsonObject.has("fileName")) fileName = jsonObject.optString("fileName");
        if (jsonObject.has("fileSizeBytes") && !jsonObject.isNull("fileSizeBytes"))
            fileSize = Long.toString(FileSizeParser.parseBytes(jsonObject.optString("fileSizeBytes")));
        else if (jsonObject.has("fileSize")) fileSize = Long.toString(FileSizeParser.parseLegacySize(
                jsonObject.optString("fileSize")));
        if (jsonObject.has("localPath")) localPath = jsonObject.optString("localPath");
        if (jsonObject.has("url")) url = jsonObject.optString("url");
        return this;
    }

    /**
     * Superclass state is read first, mirroring super.writeToParcel; shifting any read would
     * misassign every later string.
     */
    protected GGFileContent(Parcel in) {
        super(in);
        fileName = in.readString();
        fileSize = in.readString();
        // Same order as writeToParcel
        url = in.readString();
        localPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.fileName);
        parcel.writeString(this.fileSize);
        parcel.writeString(this.url);
        parcel.writeString(this.localPath);
    }

    public static final Parcelable.Creator<GGFileContent> CREATOR = new Parcelable.Creator<GGFileContent>() {
        @Override
        public GGFileContent createFromParcel(Parcel in) {
            return new GGFileContent(in);
        }

        @Override
        public GGFileContent[] newArray(int size) {
            return new GGFileContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Display and search text are the same fixed label rather than the file name.
     */
    @Override
    public String getDisplayContent() {
        return "[文件]";
    }

    @Override
    public String getSearchableWord() {
        return "[文件]";
    }
}
