/*
 * Maps file-system items to icons and file categories. A static block merges the per-category
 * extension arrays into one table from lowercase extension to FileTypeEntry, and resolves four
 * local storage roots from Environment. iconForState picks a drawable from that table for files,
 * or by matching one of those roots for folders. storageRootOf and typeOf reuse the same roots and
 * table. Drawables are fetched through a shared ResourceCache keyed by resource id.
 */
package it.medieval.dualfm;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import it.medieval.dualfm.cache.ResourceCache;
import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

import java.util.HashMap;

public final class FileIcons
{
	
// ----------------------------------
	
	private static final String[] imageExtensions = new String[] {
		"ico",
		"gif",
		"jpg",
		"png",
		"bm",
		"bmp",
		"dib",
		"tif",
		"tiff",
		"tga",
		"wbm",
		"wbmp",
		"jpeg",
		"jps",
		"pcx",
		"cdr",
		"rle",
		"svg",
		"svgz",
		"jp2",
		"j2c",
		"j2k",
		"jpc",
		"jpx",
		"jif",
		"jpe",
		"mac",
		"pcd",
		"psd",
		"xbm",
		"emf",
		"wmf",
		"pct",
		"pbm",
		"psp",
		"pspimage",
		"fif",
		"g3",
		"jfif",
		"jfif-tbni",
		"pgm",
		"pic",
		"pict",
		"pm",
		"pnm",
		"ppm",
		"qif",
		"qti",
		"qtif",
		"ras",
		"rast",
		"rf",
		"rgb",
		"svf",
		"svg",
		"x-png"
	};
	
	/**
	 * These arrays must stay declared above fileTypes, because static fields initialize in text
	 * order and a later array would still be null when fileTypes is built.
	 */
	private static final String[] audioExtensions = new String[] {
		"mp1",
		"mp2",
		"mp3",
		"mpu",
		"mpa",
		"mpga",
		"m4a",
		"m4p",
		"m4b",
		"m4r",
		"aac",
		"amr",
		"awb",
		"mid",
		"midi",
		"wav",
		"wave",
		"wma",
		"mmf",
		"xmf",
		"mxmf",
		"aif",
		"aiff",
		"aifc",
		"ogg",
		"oga",
		"ac3",
		"au",
		"nrt",
		"qcp",
		"rmf",
		"pmr",
		"cmf",
		"imy",
		"emy",
		"ra",
		"ram",
		"gsd",
		"gsm",
		"it",
		"jam",
		"kar",
		"la",
		"lam",
		"mod",
		"my",
		"pfunk",
		"rmi",
		"rmm",
		"rmp",
		"rng",
		"s3m",
		"sid",
		"snd"
	};
	
	private static final String[] videoExtensions = new String[] {
		"3gp",
		"3g2",
		"3gpp",
		"3gp2",
		"3gpp2",
		"mpg",
		"mpeg",
		"mp4",
		"m4v",
		"flv",
		"f4v",
		"f4p",
		"f4a",
		"f4b",
		"rm",
		"rv",
		"rmvb",
		"wmv",
		"asf",
		"avi",
		"mov",
		"qt",
		"qtc",
		"afl",
		"asx",
		"avs",
		"dif",
		"dl",
		"dv",
		"dvi",
		"fli",
		"gl",
		"isu",
		"mjpg",
		"movie",
		"mv",
		"scm"
	};
	
	/**
	 * Lookups lowercase the extension first, so every entry in these arrays must be lowercase to
	 * ever match.
	 */
	private static final String[] archiveExtensions = new String[] {
		"zip",
		"gzip",
		"gz",
		"z",
		"tar",
		"tgz",
		"taz",
		"rar",
		"bz",
		"boz",
		"bz2",
		"cab",
		"7z",
		"lha",
		"lhz",
		"lzh",
		"lhx",
		"acd",
		"arj",
		"arc",
		"ace",
		"deb",
		"pak",
		"rpm",
		"zoo",
		"gtar",
		"lzma",
		"lzx",
		"shar"
	};
	
	/**
	 * "mdf" also appears in databaseExtensions. Because the database entry is registered later,
	 * .mdf resolves to DATABASE.
	 */
	private static final String[] isoExtensions = new String[] {
		"iso",
		"img",
		"bin",
		"mdf",
		"nrg",
		"cdi",
		"daa",
		"dmg",
		"cdi",
		"b5i",
		"bwi",
		"pdi",
		"uif",
		"dump"
	};
	
	private static final String[] docExtensions = new String[] {
		"txt",
		"log",
		"nfo",
		"chm",
		"hlp",
		"boo",
		"book",
		"lst",
		"list",
		"ltx",
		"tsv"
	};
	
	private static final String[] webExtensions = new String[] {
		"htm",
		"html",
		"htmls",
		"htt",
		"xml",
		"xhtml",
		"mhtml",
		"shtml",
		"css",
		"url",
		"kmz",
		"kml",
		"hta",
		"acgi"
	};
	
	private static final String[] codeExtensions = new String[] {
		"bas",
		"cs",
		"cpp",
		"c",
		"cc",
		"c++",
		"cxx",
		"h",
		"hh",
		"hpp",
		"pl",
		"pm",
		"cgi",
		"php",
		"php3",
		"php4",
		"php5",
		"ph3",
		"ph4",
		"ph5",
		"java",
		"jav",
		"jsp",
		"js",
		"vbs",
		"vbe",
		"vb",
		"asp",
		"aspx",
		"manifest",
		"xaml",
		"csproj",
		"vbproj",
		"vsmacros",
		"rb",
		"rbw",
		"py",
		"pyw",
		"pyc",
		"pyo",
		"pyd",
		"s",
		"asm",
		"lsp",
		"pas",
		"p",
		"tcl"
	};
	
	private static final String[] adobeExtensions = new String[] {
		"pdf",
		"ps",
		"eps",
		"epi",
		"ai",
		"epsf",
		"epsi"
	};
	
	private static final String[] configExtensions = new String[] {
		"ini",
		"inf",
		"conf",
		"config",
		"cfg",
		"reg",
		"prop",
		"properties",
		"ins",
		"isp"
	};
	
	private static final String[] officeExtensions = new String[] {
		"dotx",
		"dotm",
		"dot",
		"doc",
		"docx",
		"docm",
		"odt",
		"rt",
		"rtf",
		"rtx",
		"wpd",
		"wps",
		"xls",
		"xlsx",
		"xlsm",
		"csv",
		"mdb",
		"ods",
		"xltx",
		"xltm",
		"xlt",
		"dbf",
		"ppt",
		"pptx",
		"pptm",
		"ppsx",
		"pps",
		"ppsm",
		"pwz",
		"wri"
	};
	
	/**
	 * "pyc" is also in codeExtensions. APP is registered after DOC_CODE, so .pyc maps to APP.
	 */
	private static final String[] appExtensions = new String[] {
		"sis",
		"sisx",
		"exe",
		"com",
		"swf",
		"app",
		"msc",
		"msi",
		"pif",
		"scr",
		"hqx",
		"pyc"
	};
	
	private static final String[] javaExtensions = new String[] {
		"jar",
		"jad",
		"alx",
		"cod",
		"war",
		"ear",
		"class"
	};
	
	private static final String[] scriptExtensions = new String[] {
		"sh",
		"rc",
		"bat",
		"csh",
		"ksh",
		"mst",
		"cmd",
		"ws",
		"wsf",
		"bsh",
		"el",
		"hlb",
		"plx",
		"rexx",
		"tcsh",
		"zsh"
	};
	
	private static final String[] androidExtensions = new String[] {
		"apk",
		"dex",
		"odex"
	};
	
	/**
	 * "la" is also in audioExtensions. The library entry comes later, so .la maps to APP_LIBRARY.
	 */
	private static final String[] libraryExtensions = new String[] {
		"lib",
		"dll",
		"ocx",
		"so",
		"a",
		"la",
		"library",
		"dylib",
		"cpl"
	};
	
	private static final String[] fontExtensions = new String[] {
		"ttf",
		"ttc",
		"fon",
		"fnt",
		"font",
		"fot",
		"otf",
		"pfm",
		"pfb"
	};
	
	private static final String[] themeExtensions = new String[] {
		"thm",
		"nth",
		"utz",
		"mif",
		"sdt",
		"col",
		"scs"
	};
	
	private static final String[] databaseExtensions = new String[] {
		"db",
		"dat",
		"bak",
		"bk",
		"idx",
		"mdf",
		"dbf"
	};
	
// ----------------------------------

	private static final FileTypeEntry[] fileTypes = new FileTypeEntry[] {
		new FileTypeEntry(FileType.IMAGE, R.drawable.file_image, imageExtensions),
		new FileTypeEntry(FileType.AUDIO, R.drawable.file_audio, audioExtensions),
		new FileTypeEntry(FileType.VIDEO, R.drawable.file_video, videoExtensions),
		new FileTypeEntry(FileType.ARCHIVE, R.drawable.file_archive, archiveExtensions),
		new FileTypeEntry(FileType.ARCHIVE_ISO, R.drawable.file_archive_iso, isoExtensions),
		new FileTypeEntry(FileType.DOC, R.drawable.file_doc, docExtensions),
		new FileTypeEntry(FileType.DOC_WEB, R.drawable.file_doc_web, webExtensions),
		new FileTypeEntry(FileType.DOC_CODE, R.drawable.file_doc_code, codeExtensions),
		new FileTypeEntry(FileType.DOC_ADOBE, R.drawable.file_doc_adobe, adobeExtensions),
		new FileTypeEntry(FileType.DOC_CONFIG, R.drawable.file_doc_config, configExtensions),
		new FileTypeEntry(FileType.DOC_OFFICE, R.drawable.file_doc_office, officeExtensions),
		new FileTypeEntry(FileType.APP, R.drawable.file_app, appExtensions),
		new FileTypeEntry(FileType.APP_JAVA, R.drawable.file_app_java, javaExtensions),
		new FileTypeEntry(FileType.APP_SCRIPT, R.drawable.file_app_script, scriptExtensions),
		new FileTypeEntry(FileType.APP_ANDROID, R.drawable.file_app_android, androidExtensions),
		new FileTypeEntry(FileType.APP_LIBRARY, R.drawable.file_app_library, libraryExtensions),
		new FileTypeEntry(FileType.FONT, R.drawable.file_font, fontExtensions),
		new FileTypeEntry(FileType.THEME, R.drawable.file_theme, themeExtensions),
		new FileTypeEntry(FileType.DATABASE, R.drawable.file_database, databaseExtensions),
		new FileTypeEntry(FileType.UNKNOWN, R.drawable.file_unknown, null)																										
	};
	
	/**
	 * Depends on the UNKNOWN entry being last in fileTypes.
	 */
	private static final FileTypeEntry unknownType=fileTypes[fileTypes.length-1];
	private static final ResourceCache drawableCache=new ResourceCache();
	private static final HashMap<String,FileTypeEntry> typeByExtension=new HashMap<String,FileTypeEntry>();
	/**
	 * Each is assigned once in the static block from absolute Environment paths.
	 */
	private static final VfsPath systemRoot, dataRoot, cacheRoot, sdcardRoot;
	

	static
	{
		int i;
		
		FileTypeEntry entry;
		
		// Entries are registered in array order and put overwrites, so when an extension appears
		// in two categories the later one wins. For example, "pm" sits in both the image and code
		// lists and ends up as DOC_CODE.
		for (i=0;i<fileTypes.length;i++)
		{
			entry=fileTypes[i];
			
			if (entry.extensions != null)
			{
				for (String ex:entry.extensions)
				{
					typeByExtension.put(ex, entry);
				}
				
			}
			else
			{
				// HashMap accepts a null key, so a lookup with a null name resolves to the UNKNOWN
				// entry.
				typeByExtension.put(null, entry);
			}
			
		}
		  
		systemRoot=new VfsPath(Environment.getRootDirectory().getAbsolutePath());
		dataRoot=new VfsPath(Environment.getDataDirectory().getAbsolutePath());
		cacheRoot=new VfsPath(Environment.getDownloadCacheDirectory().getAbsolutePath());
		sdcardRoot=new VfsPath(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	private static final Drawable ghostIcon()
	{
		// Also used for a null item, and when neither the file nor the folder flag is set.
		return (Drawable)drawableCache.get(R.drawable.file_ghost);
	}
	  
	public static final Drawable iconFor(FsItem item)
	{
		if (item != null)
		{
			return iconForState(item, item.isFile(), item.isFolder());
		}
		
		return ghostIcon();
	}
	  
	/**
	 * The file check takes precedence over the folder check. If neither flag is set, the ghost
	 * icon is returned.
	 */
	public static final Drawable iconForState(FsItem item, boolean isFile, boolean isFolder)
	{
		FileTypeEntry entry;
		FileName name;
		VfsPath path;
		
		if (item != null)
		{
			if (isFile)
			{
				name=item!=null?item.getFileName():null;
				// A listed extension selects its category, so an extension JPG lowercases to jpg
				// and gives the image icon. A null name looks up the null key; an unlisted
				// extension returns null and falls through to unknownType.
				entry=typeByExtension.get(name!=null?name.getExtension(true).toLowerCase():null);
				
				if (entry != null)
				{
					return (Drawable)drawableCache.get(entry.iconRes);
				}

				return (Drawable)drawableCache.get(unknownType.iconRes);
			}
			else if (isFolder)
			{
				// Only items on the local file system are compared with the roots; folders on any
				// other file system get the plain folder icon.
				if (item != null && item.getFileSystem() == LocalFileSystem.getInstance())
				{
					path=item.getPathNamed();
					
					// The roots are tested in this order, and the first match wins.
					if (systemRoot.equals(path)) return (Drawable)drawableCache.get(R.drawable.path_root);
					else if (dataRoot.equals(path)) return (Drawable)drawableCache.get(R.drawable.path_data);
					else if (cacheRoot.equals(path)) return (Drawable)drawableCache.get(R.drawable.path_cache);
					else if (sdcardRoot.equals(path)) return (Drawable)drawableCache.get(R.drawable.path_external);
					
				}
				
				return (Drawable)drawableCache.get(R.drawable.path_none);
			}
			
		}

		return ghostIcon();
	}
	
	public static final StorageType storageRootOf(FsItem item)
	{
		VfsPath path;
		
		if (item != null && item.getFileSystem() == LocalFileSystem.getInstance())
		{
			path=item.getPathNamed();
			
			if (systemRoot.equals(path)) return StorageType.SYSTEM;
			else if (dataRoot.equals(path)) return StorageType.DATA;
			else if (cacheRoot.equals(path)) return StorageType.CACHE;
			else if (sdcardRoot.equals(path)) return StorageType.SDCARD;
			
		}
		
		return StorageType.NORMAL;
	}
	  
	/**
	 * Unlike iconForState, this does not check isFile, so a folder is classified by the extension
	 * of its name as well.
	 */
	public static final FileType typeOf(FsItem item)
	{
		FileName name=item!=null?item.getFileName():null;
		FileTypeEntry entry=typeByExtension.get(name!=null?name.getExtension(true).toLowerCase():null);
		
		if (entry != null) return entry.type;
		return unknownType.type;
	}
	
}
