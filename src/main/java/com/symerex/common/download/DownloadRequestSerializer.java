/*
 * Saves and loads download requests as Java-serialized files at <base>/<showId>/<showId>.bin,
 * looking under internal storage first and external storage second. Reading restores a request,
 * moves its first chapter's file path onto whichever storage root actually held the file, and
 * rebuilds live Request objects through sync. Every read, write and folder scan holds one shared
 * static lock, so a write never interleaves with a read.
 */
package com.symerex.common.download;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.symerex.common.utils.PhoneUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadRequestSerializer {
	
	/**
	 * All three methods share this lock; readAllVodRequests calls readVodRequest while already
	 * holding it, which works because Java monitors are reentrant.
	 */
	private static Object mutex = new Object();
	
	public static VodDownloadRequest readVodRequest(Context context, String showId){
		if (showId == null) {
			return null;
		}
		
		synchronized (mutex) {
		
			try {
				File fileToWrite = new File(PhoneUtils.getInternalStorage(context) + "/SprintTV" + "/" + showId + "/" + showId + ".bin");
				String storagePath = PhoneUtils.getInternalStorage(context) + "/SprintTV";
				
				// If the internal copy is missing, the external root is tried; storagePath follows
				// whichever root was chosen, so the rebasing below uses it.
				if (!fileToWrite.exists()){
					fileToWrite = new File(PhoneUtils.getExternalStorage(context) + "/SprintTV" + "/" + showId + "/" + showId + ".bin");
					storagePath = PhoneUtils.getExternalStorage(context) + "/SprintTV";
					if (!fileToWrite.exists())
						return null;
				}
				
			InputStream file = new BufferedInputStream(new FileInputStream(fileToWrite.getAbsolutePath()));
			ObjectInputStream input = new ObjectInputStream(file);
			// Class or IO failures here and below are caught, logged and turned into a null
			// result.
			VodDownloadRequest vodRequest = (VodDownloadRequest) input.readObject();
         
			//update paths (for SD card pathing)
			String playURLpath = vodRequest.chapters.get(0).sRequest.destination; 	
			
			// rebase the stored paths onto the storage where the file was found
			if (storagePath.equals(null) || vodRequest.basePath.equalsIgnoreCase(storagePath)){
				//do nothing
			}else {
				
				// Example: with stored basePath A and the file found under root B, destination
				// A/42/c.mp4 becomes B/42/c.mp4 and basePath becomes B. Only the first chapter's
				// destination is rewritten.
				if (playURLpath.contains(vodRequest.basePath)){
					vodRequest.chapters.get(0).sRequest.destination = vodRequest.chapters.get(0).sRequest.destination.replace(vodRequest.basePath, storagePath); 
				}
				vodRequest.basePath = storagePath;
			}
	
			if (!vodRequest.basePath.equals(null) && !playURLpath.contains(vodRequest.basePath)){
				// On these two device models, a destination still outside basePath has its
				// external-storage prefix swapped for basePath.
				if (Build.MODEL.equalsIgnoreCase("Torque") || Build.MODEL.equalsIgnoreCase("E6725")){

					// Special handling for these models: map the external storage path onto the base path
					String path = PhoneUtils.getExternalStorage(context) + "/SprintTV";
					vodRequest.chapters.get(0).sRequest.destination = vodRequest.chapters.get(0).sRequest.destination.replace(path, vodRequest.basePath);
				}
			}
	
			// Deserialized chapters carry only their stored source and destination; sync rebuilds
			// the Request objects that the size and progress methods read.
			vodRequest.sync();
	
			input.close();
			file.close();
			
			return vodRequest;
		}
		catch (Exception ex){
            Log.e("deserialize request", ex.toString());
		}
		}
		
		return null;
	}

	public static void writeVodRequest(VodDownloadRequest vodRequest){
		
		if (vodRequest == null){
			return;
		}
		
		synchronized (mutex) {
			
			try
			{			
				String path = vodRequest.basePath + "/" + vodRequest.show.id + "/" + vodRequest.show.id + ".bin";
				File fileToWrite = new File(path);
				// Only the file is created here; the show folder must already exist, otherwise the
				// exception is logged and nothing is written.
				if (!fileToWrite.exists()){
					fileToWrite.createNewFile();
				}
				
				OutputStream file = new BufferedOutputStream(new FileOutputStream(path));
				ObjectOutputStream output = new ObjectOutputStream(file);
				
				output.writeObject(vodRequest);
				output.close();
				file.close();
			}
			catch (Exception ex)
			{
	            Log.e("serialize request", ex.toString());
	        }
		}
	}
	
	public static List<VodDownloadRequest> readAllVodRequests(Context context){
		List<VodDownloadRequest> requests = new ArrayList<VodDownloadRequest>();
		
		synchronized (mutex) {
		
			File storageInternal = new File(PhoneUtils.getInternalStorage(context)+"/SprintTV");
			
			File storageExternal = new File(PhoneUtils.getExternalStorage(context)+"/SprintTV");
			
			File[] foldersInternal = storageInternal.listFiles();
			File[] foldersExternal = storageExternal.listFiles();
		
			// listFiles returns null for a missing or unreadable directory, so that root counts as
			// zero entries.
			int length = (foldersInternal!=null?foldersInternal.length:0) + (foldersExternal!=null?foldersExternal.length:0);
			
			if(length!=0){
				File[] folders = new File[length];
				
				if(foldersInternal != null){
					System.arraycopy(foldersInternal, 0, folders, 0, foldersInternal.length);
				}
				if(foldersExternal != null){
					System.arraycopy(foldersExternal, 0, folders, (foldersInternal!=null?foldersInternal.length:0), foldersExternal.length);
				}
				
				if(folders != null){
					for (File folder : folders){	
						if (folder.isDirectory()){
							// The folder name is taken as the show id; because readVodRequest
							// checks internal storage first, a name present under both roots loads
							// the internal copy twice.
							VodDownloadRequest req = readVodRequest(context, folder.getName());
							if (req != null)
								requests.add(req);
						}
					}
				}
			}
			return requests;
		}
	}
	
}
