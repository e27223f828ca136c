/*
 * Gives read access to entries of the expansion zip on external storage through one instance
 * created when the class loads. A failure to open the archive is kept and thrown again on each
 * read. convert copies a whole stream into memory.
 */
package com.nortevex.homelib.expansionfiles;

import android.os.Environment;

import com.google.android.vending.expansion.downloader.Constants;
import com.nortevex.homelib.app.CustomApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FileProvider {
 private static final FileProvider instance = new FileProvider();
 private ZipFile zipFile;
 private IOException openError;

 private  FileProvider() {
  CustomApplication app = CustomApplication.getInstance();
  try { 
   // The path is the external storage root, then the expansion directory, the package name and the
   // expansion file name.
   zipFile = new ZipFile(new File(Environment.getExternalStorageDirectory(), Constants.EXP_PATH + app.getPackageName() + File.separator + app.getObbFileName()));
  } catch (ZipException e) {
   openError = e;
  } catch (IOException e) {
   openError = e;
  }
 }

 public InputStream getInputStream(String path) throws IOException {
  // An archive that could not be opened reports why on every read.
  if (zipFile == null) {
   throw openError;
  }
  return zipFile.getInputStream(new ZipEntry(path));
 }

 public static FileProvider getInstance() {
  return instance;
 }
 
 // converts IS -> BAIS
 public static ByteArrayInputStream convert(InputStream is) throws IOException {
  // Each byte is read one at a time until -1, then copied into an array sized to the count; an
  // empty stream gives an empty array.
  List<Integer> bytes = new ArrayList<Integer>();
  int temp = is.read();
  while (temp != -1) { 
   bytes.add(temp); 
   temp = is.read();
  }
  byte[] buffer = new byte[bytes.size()];
  for (int i = 0; i < bytes.size(); i++) {
   // byteValue turns values above 127 into negative bytes, e.g. 200 becomes -56, which the
   // returned stream reads back as 200.
   buffer[i] = bytes.get(i).byteValue(); 
  }
  return new ByteArrayInputStream(buffer);
 }
}
