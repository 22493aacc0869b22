/*
 * Serializable chapter record that links a BoVODShow to a download Request, with download, size
 * and progress fields.
 */
package com.symerex.common.bo;

import com.symerex.common.download.SerializableRequest;
import com.symerex.downloadservice.message.Request;

import java.io.Serializable;

public class BoChapter implements Serializable
{
   private static final long serialVersionUID = 238516145128516144L;

   public boolean isDownloaded;
   public BoVODShow show;
   /**
    * Transient, so it is null after deserialization; sRequest is the serialized counterpart built
    * in the two-argument constructor.
    */
   transient public Request request;
   public SerializableRequest sRequest;
   public String sku_id;
   public long size;
   public long watchProgress;

   public BoChapter()
   {
   }

   public BoChapter(BoVODShow show, Request request)
   {
      this.show = show;
      this.request = request;
      this.sRequest = new SerializableRequest(request);
   }
}
