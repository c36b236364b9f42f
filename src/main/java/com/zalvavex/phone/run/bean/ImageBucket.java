/*
 * Groups image items under one bucket name, with a count and a modification time.
 */
package com.zalvavex.phone.run.bean;

import java.util.List;

public class ImageBucket {
	public int    count = 0;
	public String bucketName;   
	public List<ImageItem> imageList;  
	public long dateModify = 0;
}
