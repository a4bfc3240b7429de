/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. One file of the camera's list; FLAG "1" marks the end of a paged list.
 */
package com.ntk.util;

public class FileItem {
  public String NAME;
  public String FPATH;
  public String SIZE;
  public String TIME;
  public String FLAG;
}
