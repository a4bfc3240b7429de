/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. A parsed camera reply.
 */
package com.ntk.util;

import java.util.List;

public class ParseResult {
  private final String status;
  private final String string;
  private final List<FileItem> fileItemList;

  public ParseResult(String status, String string, List<FileItem> fileItemList) {
    this.status = status;
    this.string = string;
    this.fileItemList = fileItemList;
  }

  public String getStatus() {
    return status;
  }

  public String getString() {
    return string;
  }

  public List<FileItem> getFileItemList() {
    return fileItemList;
  }
}
