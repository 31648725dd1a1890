package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class is the collection of utilities for our app
 *
 */
public final class CommonUtils {
    private Context mCtx;

    /**
     * Download picture/video/audio files which are linked in the answers of
     * the given form xml and save them into savePath.
     *
     * @param formXml
     * @param savePath
     * @param formID
     * @param listener
     * @throws Exception   download file failed
     */

    public void downloadMediaFiles(String formXml, String savePath, String formID, DownloadFileListener listener) throws Exception {
        try {
            Hashtable<String, String> mQuestionAnswersTable = parseFormFields(formXml);
            if (mQuestionAnswersTable != null && mQuestionAnswersTable.size() > 0) {
                for (String questionNodeName : mQuestionAnswersTable.keySet()) {
                    if (mQuestionAnswersTable.get(questionNodeName).trim().equals(""))
                        continue;
                    String mediaLink = mQuestionAnswersTable
                            .get(questionNodeName);
                    if ((listener != null) && (listener.isDownloadCancelled())){
                        Log.i("CommonUtils", "downloadMediaFiles cancelled at url: "+mediaLink);
                        return;
                    }

                    try {
                        if (validateMediaLink(mediaLink)) {
                            Log.i("CommonUtils", "downloadMediaFiles download url:"
                                    + mediaLink);
                            URL url = new URL(mediaLink);
                            String fileName = parseMediaFileNameFromLink(mediaLink);
                            checkInsideFolder(savePath, fileName);
                            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                            Log.i("CommonUtils", "downloadMediaFiles fileName = "
                                    + fileName);

                            HttpURLConnection urlConnection = (HttpURLConnection) url
                                    .openConnection();
                            int length = urlConnection.getContentLength();

                            InputStream inputStream = (InputStream) url
                                    .getContent();
                            byte[] mediaData = new byte[length];
                            int currentSize = 0;
                            int read = 0;
                            int buffersize = (int) Math.ceil(length / 100.0);
                            while (currentSize < length) {
                                if (length < buffersize)
                                    read = inputStream.read(mediaData, currentSize,
                                            length);
                                else if (length - currentSize <= buffersize)
                                    read = inputStream.read(mediaData, currentSize,
                                            length - currentSize);
                                else
                                    read = inputStream.read(mediaData, currentSize,
                                            buffersize);
                                if (read < 0)
                                    break;
                                currentSize += read;
                            }

                            if (isImageFileType(ext)) {
                                //if image type then resize if needed
                                File bmFile = new File(savePath, fileName);
                                File temp = null;
                                try
                                {
                                    //copy to temp file
                                    temp = new File(savePath, "temp_"+fileName);
                                    FileOutputStream out2 = new FileOutputStream(temp);
                                    out2.write(mediaData);
                                    out2.flush();
                                    out2.close();

                                    ImageWidget.BitmapInfo info= ImageWidget.getBitmapInfo(temp.getPath());
                                    FileOutputStream out = new FileOutputStream(bmFile);
                                    int imageScale = 1;

                                    Context ctx = mCtx;
                                    if (ctx == null)
                                        ctx = App.getContext();

                                    if (ctx != null)
                                    {
                                        SharedPreferences sp = PreferenceManager
                                                .getDefaultSharedPreferences(ctx);
                                        imageScale = Integer.valueOf(sp.getString("imagescale", "1"));
                                    }

                                    if (imageScale == 1)
                                    {
                                        //scale follow screen size
                                        WindowManager window = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                                        imageScale = window.getDefaultDisplay().getWidth();
                                    }

                                    if (imageScale > 0)
                                    {
                                        //scale
                                        android.graphics.Bitmap bitmap = ImageWidget.createScaleBitmap(info, imageScale, 0);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    }
                                    else
                                    {
                                        //copy
                                        if (bmFile.exists())
                                            bmFile.delete();

                                        //second option, rename temp_ to final
                                        if (temp.exists() && temp.renameTo(bmFile)) {
                                            //moved temp to final, do not delete the temp
                                            temp = null;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("CommonUtils", "downloadMediaFiles save media error :");
                                    e.printStackTrace();
                                } finally{
                                    //delete temp file
                                    if (temp != null && temp.exists())
                                        temp.delete();
                                }

                                inputStream.close();
                            } else {
                                String filePath = savePath + "/" + fileName;

                                FileOutputStream out = new FileOutputStream(filePath);
                                out.write(mediaData, 0, mediaData.length);
                                out.flush();
                                out.close();

                            }

                        }
                    } catch (FileNotFoundException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles FileNotFoundException !");
                    } catch (UnknownHostException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles UnknownHostException !");
                    } catch (MalformedURLException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles MalformedURLException !");
                    } catch (NegativeArraySizeException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles NegativeArraySizeException !");
                    } catch (SocketTimeoutException e) {
                        Log.e("CommonUtils",
                                "downloadMediaFiles SocketTimeoutException !");
                        throw e;
                    } catch (SocketException e) {
                        Log.e("CommonUtils", "downloadMediaFiles SocketException !");
                        throw e;
                    } catch (Exception e) {
                        Log.e("CommonUtils", "downloadMediaFiles Exception !");
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        } catch (Throwable thrown) {
            // pass anything thrown on unchanged
            throw rethrow$(thrown);
        }
    }

    public Bitmap decodeByteArray(byte[] data, int len) {
        Bitmap b = null;
        boolean doNext = true;
        int opt=0;
        BitmapFactory.Options opts= new BitmapFactory.Options();
        while (doNext) {
            try {
                opts.inSampleSize=opt;
                b = BitmapFactory.decodeByteArray(data, 0, len, opts);
                doNext=false;
            }catch (Exception e) {
                e.printStackTrace();
                doNext=false;
            }catch (Error e) {
                Log.e("CommonUtils","decodeByteArray: OutOfMemory with options.inSampleSize: "+opt);
                opt++;
            }
        }
        Log.i("CommonUtils","decodeByteArray: with options.inSampleSize: "+opts.inSampleSize + " of len: "+len);
        if (b!=null)
            Log.i("CommonUtils","decodeByteArray W:"+b.getWidth()+", H:"+b.getHeight());
        return b;
    }

    public Bitmap decodeFile(String fileName) {
        Bitmap b = null;
        boolean doNext = true;
        int opt=0;
        BitmapFactory.Options opts= new BitmapFactory.Options();
        while (doNext) {
            try {
                opts.inSampleSize=opt;
                b = BitmapFactory.decodeFile(fileName, opts);
                doNext=false;
            }catch (Exception e) {
                e.printStackTrace();
                doNext=false;
            }catch (Error e) {
                Log.e("CommonUtils","decodeFile: OutOfMemory with options.inSampleSize: "+opt);
                opt++;
            }
        }
        Log.i("CommonUtils","decodeFile: with options.inSampleSize: "+opts.inSampleSize + " of file: "+fileName);
        if (b!=null)
            Log.i("CommonUtils","decodeFile W:"+b.getWidth()+", H:"+b.getHeight());
        return b;
    }

    /*
       decode file with a growing sample size, keeping the original image ratio,
       until one side of the image is no larger than w or h
    */
    public Bitmap decodeFileByWidth(String fileName, int w, int h) {
        Bitmap b = null;
        boolean doNext = true;
        int opt=0;
        BitmapFactory.Options opts= new BitmapFactory.Options();
        while (doNext) {
            try {
                if (b != null)
                {
                    b.recycle();
                    b = null;
                }

                opts.inSampleSize=opt;
                b = BitmapFactory.decodeFile(fileName, opts);

                //check if we need to decode more
                if (b.getWidth() > w
                        && b.getWidth() > h
                        && b.getHeight() > w
                        && b.getHeight() > h)
                {
                    opt++;

                    if (opt >= 512)
                    {
                        //max 512 trials
                        Log.e("CommonUtils","This image cannot be resized w:"+b.getWidth()+"->"+w +" h:"+b.getHeight()+"->"+h+ " -- inSampleSize: "+opt);
                        doNext = false;

                        //create default output
                        b.recycle();
                        b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    }
                }
                else
                {
                    doNext = false;
                }
            }catch (Exception e) {
                e.printStackTrace();
                doNext=false;
            }catch (Error e) {
                Log.e("CommonUtils","decodeFileByWidth: OutOfMemory with options.inSampleSize: "+opt);
                opt++;
            }
        }
        if (b != null)
            Log.i("CommonUtils","decodeFileByWidth W:"+b.getWidth()+", H:"+b.getHeight()+ " with inSampleSize: "+opt);
        else
            Log.e("CommonUtils","decodeFileByWidth failed with inSampleSize: "+opt);
        return b;
    }

    public void downloadMediaFiles2(String formXml, String savePath, String formID) throws Exception {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            File fileParser = new File(formXml);
            doc = db.parse(fileParser);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (doc != null) {
            try {
                NodeList listNode = doc.getDocumentElement().getChildNodes();
                for (int i = 0; i < listNode.getLength(); i++) {
                    String mediaLink = "";
                    Node n = listNode.item(i);
                    Node replaceNode = n;
                    for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                        mediaLink += n.getChildNodes().item(k).getNodeValue();
                    }
                    if (validateMediaLink(mediaLink)) {
                        Log.i("CommonUtils", "downloadmedia download url:"
                                + mediaLink);
                        URL url = new URL(mediaLink);
                        String fileName = parseMediaFileNameFromLink(mediaLink);
                        checkInsideFolder(savePath, fileName);
                        String ext = fileName.substring(fileName.lastIndexOf("."));
                        Log.i("CommonUtils", "fileName = " + fileName);

                        for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                            replaceNode.getChildNodes().item(k).setNodeValue("");
                        }

                        //check the new value was set
                        replaceNode.getChildNodes().item(0).setNodeValue(fileName);
                        if (!replaceNode.getChildNodes().item(0).getNodeValue().equals(fileName)) {
                            Log.i("CommonUtils", "cannot replace node with filename: (will be redo in load form)" + fileName);
                        }

                        HttpURLConnection urlConnection = (HttpURLConnection) url
                                .openConnection();
                        int length = urlConnection.getContentLength();

                        InputStream inputStream = (InputStream) url
                                .getContent();
                        byte[] mediaData = new byte[length];
                        int currentSize = 0;
                        int read = 0;
                        int buffersize = (int) Math.ceil(length / 100.0);
                        while (currentSize < length) {
                            if (length < buffersize)
                                read = inputStream.read(mediaData, currentSize,
                                        length);
                            else if (length - currentSize <= buffersize)
                                read = inputStream.read(mediaData, currentSize,
                                        length - currentSize);
                            else
                                read = inputStream.read(mediaData, currentSize,
                                        buffersize);
                            if (read < 0)
                                break;
                            currentSize += read;
                        }

                        if (isImageFileType(ext)) {
                            Bitmap bitmap = BitmapFactory
                                    .decodeByteArray(mediaData, 0, length);
                            if (bitmap != null) {	// if bitmap null => skip
                                String bitmapPath = savePath + "/" + fileName;
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(bitmapPath);
                                    bitmap.compress(Bitmap.CompressFormat.PNG,
                                            100, out);
                                    out.flush();
                                    out.close();

                                } catch (Exception e) {
                                    Log.e("CommonUtils", "save media error :");
                                    e.printStackTrace();
                                }
                            } else {
                                Log.i("CommonUtils",
                                        "decodeByteArray image error ");
                            }

                            inputStream.close();
                        } else {
                            String filePath = savePath + "/" + fileName;

                            FileOutputStream out = new FileOutputStream(filePath);
                            out.write(mediaData, 0, mediaData.length);
                            out.flush();
                            out.close();

                        }
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e("CommonUtils", "downloadmedia FileNotFoundException !");
            } catch (UnknownHostException e) {
                Log.e("CommonUtils", "downloadmedia UnknownHostException !");
            } catch (MalformedURLException e) {
                Log.e("CommonUtils", "downloadmedia MalformedURLException !");
            } catch (NegativeArraySizeException e) {
                Log.e("CommonUtils", "downloadmedia NegativeArraySizeException !");
            } catch (SocketTimeoutException e) {
                Log.e("CommonUtils", "downloadmedia SocketTimeoutException !");
                throw e;
            } catch (SocketException e) {
                Log.e("CommonUtils", "downloadmedia SocketException !");
                throw e;
            } catch (Exception e) {
                Log.e("CommonUtils", "downloadmedia Exception !");
                e.printStackTrace();
                throw e;
            }

        }

        // open and update answer xml
        String source = this.getStringFromNode(doc.getDocumentElement());
        source = source.replaceAll("&", "&amp;");
        Log.i("CommonUtils", source);
        File f = new File(formXml);
        if (f.canWrite()) {
            OutputStream os = new FileOutputStream(f);
            os.write(source.getBytes());
            os.flush();
            os.close();
        }
    }

    public Hashtable<String, String> parseFormFields(String formPath) {
        Hashtable<String, String> xmlTable = new Hashtable<String, String>();
        int extpos = formPath.lastIndexOf(".") + 1;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new File(formPath));

            NodeList list = doc.getElementsByTagName("data");
            Node n = list.item(0);
            xmlTable = new Hashtable<String, String>();
            for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                Node child = n.getChildNodes().item(k);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    parseNodes(child, " Node[" + k + "]", xmlTable);
                }
            }
            for (String name : xmlTable.keySet()) {
                if (xmlTable.get(name).trim().equals("")) continue;
                Log.i("CommonUtils", "parseFormFields name:" + name + ", value: " + xmlTable.get(name));
            }
        } catch (Exception e) {
            xmlTable = null;
            e.printStackTrace();
        }

        return xmlTable;
    }

    /**
     * parse all nodes of xml doc till the data elements (fields)
     */
    void parseNodes(Node n, String deep, Hashtable<String, String> nodetable) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            String value = "";
            if (n.getChildNodes().getLength() > 0) {
                for (int k = 0; k < n.getChildNodes().getLength(); k++) {
                    Node n1 = n.getChildNodes().item(k);
                    if (n1.getNodeType() == Node.ELEMENT_NODE) {
                        parseNodes(n1, deep + "[" + k + "] ", nodetable);
                    } else {
                        if (n1.getNodeValue() != null && !n1.getNodeValue().trim().equals("")) {
                            value += n1.getNodeValue();
                        }
                    }
                }
            }
            if (nodetable.get(n.getNodeName()) != null) {
                nodetable.put(n.getNodeName() + deep, value);    //add this node to the table
            } else {
                nodetable.put(n.getNodeName(), value);
            }

        }
    }

    private String getStringFromNode(Node root) throws IOException {
        StringBuilder result = new StringBuilder();
        if (root.getNodeType() == Node.TEXT_NODE) {
            result.append(root.getNodeValue());
        } else {
            if (root.getNodeType() != Node.DOCUMENT_NODE) {
                if (root.getAttributes() != null) {

                    // attributes
                    StringBuffer attrString = new StringBuffer();
                    for (int k = 0; k < root.getAttributes().getLength(); k++) {
                        attrString.append(" ").append(
                                root.getAttributes().item(k).getNodeName())
                                .append("=\"").append(
                                root.getAttributes().item(k)
                                        .getNodeValue()).append("\" ");
                    }

                    // node element
                    result.append("<").append(root.getNodeName()).append(
                            "").append(attrString).append(">");
                }
            } else {
                result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            }

            NodeList nodes = root.getChildNodes();
            int j = nodes.getLength();
            for (int i = 0; i < j; i++) {
                Node node = nodes.item(i);
                result.append(getStringFromNode(node));
            }

            if (root.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (root.getNodeValue() != null) {
                    result.append(root.getNodeValue());
                }
            } else {
                if (root.getNodeType() == Node.DOCUMENT_NODE) {
                } else {
                    result.append("</").append(root.getNodeName()).append(">");
                }
            }
        }

        return result.toString();
    }

    private static void checkInsideFolder(String base, String name) throws IOException {
        File dir = new File(base == null || base.length() == 0 ? "." : base);
        String dirPath = dir.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        String target = new File(dir, name).getCanonicalPath();
        if (!target.startsWith(prefix)) {
            throw new FileNotFoundException("File name outside media folder: " + name);
        }
    }

}
