/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. Reads a camera reply:
 * <reply status="0" string="..."><file name="" fpath="" size="" time="" flag="0"/>...</reply>
 */
package com.ntk.module.function;

import android.util.Xml;

import com.ntk.util.FileItem;
import com.ntk.util.ParseResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class XmlParser {

  /** The status and string of a command reply; null when the input is no reply. */
  public static ParseResult parse(InputStream in) {
    return read(in);
  }

  /** A listing reply: its status and its files. */
  public static ParseResult parseData(InputStream in) {
    return read(in);
  }

  private static ParseResult read(InputStream in) {
    String status = null;
    String string = null;
    List<FileItem> files = new ArrayList<FileItem>();
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(in, "UTF-8");
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event != XmlPullParser.START_TAG) {
          continue;
        }
        if (parser.getName().equals("reply")) {
          status = parser.getAttributeValue(null, "status");
          string = parser.getAttributeValue(null, "string");
        } else if (parser.getName().equals("file")) {
          FileItem item = new FileItem();
          item.NAME = parser.getAttributeValue(null, "name");
          item.FPATH = parser.getAttributeValue(null, "fpath");
          item.SIZE = parser.getAttributeValue(null, "size");
          item.TIME = parser.getAttributeValue(null, "time");
          item.FLAG = parser.getAttributeValue(null, "flag");
          files.add(item);
        }
      }
    } catch (XmlPullParserException | IOException e) {
      return null;
    }
    return status == null ? null : new ParseResult(status, string, files);
  }
}
