/*
 * Describes a stored file and builds URLs to it at several sizes. Each get*Url method tries the
 * same sources in order: a named file, then a file-service id, then a plain url. It returns null
 * when all three are null or empty. The file-service host comes from the beqbe.files.url system
 * property, which is read as each instance is created.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Asset implements Serializable {
	public String file;
	public String filePath;
	@Expose
	public String fp_id;
	@Expose
	public int id;
	@Expose
	public String content_type;
	public String url;
	public String src_url;
	
	private String fpHost = System.getProperty("beqbe.files.url", "https://d1t35hkz8sx2bl.cloudfront.net/");
	private String fpUrl = fpHost + "api/file/%s";
	/**
	 * Takes the id, then the width and height; for example fp_id abc with THUMB_SIZE gives
	 * api/file/abc/convert?w=200&h=200&fit=max after the host.
	 */
	private String fpUrlThumb = fpHost + "api/file/%s/convert?w=%d&h=%d&fit=max";
	private String fpUrlThumbMax = fpHost + "api/file/%s/convert?w=1024&h=1024&fit=max";
	private String fpUrlThumbCrop = fpHost + "api/file/%s/convert?w=%d&h=%d&fit=crop";
	/**
	 * Filled with the numeric id, then a size prefix from the fields below, then the file name.
	 */
	private String fileUrl = "https://assets.example/uploads/asset/file/%d/%s%s";
	private String fileMicro = "micro_";
	private String fileIcon = "icon_";
	private String fileGalleryThhumbnail ="gallery_thumbnail_";
	private String fileThumbnail ="thumbnail_";
	private String filePreview = "preview_";
	private String fileOriginal = "";

	/**
	 * Static and not final, so a change applies to all instances.
	 */
	public static int PREVIEW_SIZE = 300;
	public static int THUMB_SIZE = 200;

	public boolean uploaded = false;

	public String getMaxUrl() {
		if (file!=null && !file.equals("")) {
			return String.format(fileUrl, id, fileOriginal, file);
		}
		else if(fp_id!=null && !fp_id.equals("")){
			return String.format(fpUrlThumbMax, fp_id);
		}
		else if(url!=null && !url.equals("")){
			return url;
		}
		else{
			return null;
		}
	}

	public String getOriginalUrl() {
		if (file!=null && !file.equals("")) {
			return String.format(fileUrl, id, fileOriginal, file);
		}
		else if(fp_id!=null && !fp_id.equals("")){
			return String.format(fpUrl, fp_id);
		}
		else if(url!=null && !url.equals("")){
			return url;
		}
		else{
			return null;
		}
	}

	public String getPreviewUrl() {
		if (file!=null && !file.equals("")) {
			return String.format(fileUrl, id, fileOriginal, file);
		}
		else if(fp_id!=null && !fp_id.equals("")){
			return String.format(fpUrlThumb, fp_id, PREVIEW_SIZE, PREVIEW_SIZE);
		}
		else if(url!=null && !url.equals("")){
			return url;
		}
		else{
			return null;
		}
	}

	public String getThumbUrl() {
		if (file!=null && !file.equals("")) {
			// Uses the preview_ prefix; for example id 5 and file a.jpg give a path ending in
			// 5/preview_a.jpg.
			return String.format(fileUrl, id, filePreview, file);
		}
		if (fp_id!=null && !fp_id.equals("")) {
			return String.format(fpUrlThumb, fp_id, THUMB_SIZE, THUMB_SIZE);
		}
		else if(url!=null && !url.equals("")){
			return url;
		}else{
			return null;
		}

	}

	public String getThumbUrlCrop() {
		if (file!=null && !file.equals("")) {
			return String.format(fileUrl, id, filePreview, file);
		}
		if (fp_id!=null && !fp_id.equals("")) {
			return String.format(fpUrlThumbCrop, fp_id, THUMB_SIZE, THUMB_SIZE);
		}
		else if(url!=null && !url.equals("")){
			return url;
		}
		else{
			return null;
		}

	}
}
