/*
 * Runs a screen that shows pictures of remotes ("pilots") with one button per IR code for the
 * selected pilot, and switches between setup, operation and help modes. All state lives in cfg: a
 * list of XmlConfig entries, each with an image path, a LircConfig of codes and a page number from
 * 0 to 5. cfg is saved as XML under the IRpilot folder on external storage. onCreate seeds that
 * folder from bundled resources, then loads cfg, builds a thumbnail per pilot and the code buttons
 * for the entry at selPilotIdx. Picker activities return through onActivityResult to add pilots or
 * replace their codes, and a code button click sends that code's sequence through irda.
 */
package com.dalnelio.irpilot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class MainActivity extends Activity {

	/**
	 * Intent extra keys for the picker activities: EXTRA_PATH carries a start folder or the last
	 * database selection, and EXTRA_EXTENSION carries '#'-separated suffixes such as
	 * ".jpg#.gif#.png#.bmp".
	 */
	public final static String EXTRA_PATH = "com.dalnelio.irpilot.PATH";
	public final static String EXTRA_EXTENSION = "com.dalnelio.irpilot.EXTENSION";
	/**
	 * Values of the mode field; listeners check mode to choose between acting and showing help.
	 */
	public final static int MODE_SETUP = 0;
	public final static int MODE_OPERATION = 1;
	public final static int MODE_HELP = 2;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them.
	 */
	public final static int REQUEST_REMOTE_PICTURE = 1234;
	public final static int REQUEST_LIRC_FILE = 1255;
	public final static int REQUEST_DB_ENTRY = 1256;
	/**
	 * Appended to the external storage path to form the data folder; IR_CONFIG is the XML file
	 * inside it.
	 */
	public final static String IR_FOLDER = "/IRpilot";
	public final static String IR_CONFIG = "ir_config.xml";
	
	/**
	 * Set in onCreate from the WebView user agent; it selects which font size table addBaton uses.
	 */
	boolean isTablet = false; 
	boolean isAnchor = false;

	TextView textv = null;

	LinearLayout codesLayout = null;
	LinearLayout centerLayout = null;
	LinearLayout rightLayout = null;
	LinearLayout thLayout = null;

	ImageView modeImgView = null;
	ImageView helpImgView = null;
	ImageView rotateImgView = null;
	ImageView deleteImgView = null;
	ImageView anchorImgView = null;
	
	Button pgb1 = null;
	Button pgb2 = null;
	Button pgb3 = null;
	Button pgb4 = null;
	Button pgb5 = null;
	Button pgb6 = null;
	
	SetupView drawView = null;
	/**
	 * Button i always belongs to code i of the selected pilot's LircConfig, because it is rebuilt
	 * in code order whenever the codes or the selection change.
	 */
	protected List<Button> codeButtons;
	IrDa irda = null;
	/**
	 * Index of the highlighted code button: -1 at start, set to 0 when the first button is added,
	 * and moved by CodeButtonListener.
	 */
	protected int selectedButton = -1;
	private int mode = MODE_SETUP;
	/**
	 * Replaced as a whole by loadConfigFile; every list index elsewhere (selPilotIdx, thumbnail
	 * position) refers to cfg.getList().
	 */
	Config cfg = new Config();
	/**
	 * Index into cfg.getList(), or -1 for no selection. Set it through selPilotIdxSet so the page
	 * buttons follow it.
	 */
	private int selPilotIdx = -1;
	/**
	 * Last "pos:size" string accepted from the database picker; it is sent back as EXTRA_PATH when
	 * the picker is opened again.
	 */
	String lastDbSelection = null; 
	static Intent intent = null;
	
	/**
	 * Startup order matters: the folder is seeded before the config is read, the layout is set
	 * before views are looked up, and thumbnails must exist before showSelectedPilot frames the
	 * selected one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A user agent without "Mobile" counts as a tablet. The WebView is only created to read
		// that string and is destroyed at once.
		WebView wv;
		wv = new WebView( this );
		isTablet = ! wv.getSettings().getUserAgentString().contains( "Mobile" );
		wv.destroy();
 		// True only when the config file was missing and has just been copied from resources.
 		boolean isFirstRun = initConfigFolder();
 		
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		//Helper Widgets
		Button buttonLoadLirc = (Button) findViewById(R.id.btnLoadLirc2);
		buttonLoadLirc.setOnClickListener(new LoadListener(this, REQUEST_LIRC_FILE));
		Button buttonLoadPicture = (Button) findViewById(R.id.btnLoadImage);
		buttonLoadPicture.setOnClickListener(new LoadListener(this, REQUEST_REMOTE_PICTURE));
		modeImgView = (ImageView)findViewById(R.id.imageView1);
		SaveSetup ss = new SaveSetup(this);
		modeImgView.setOnClickListener(ss);
		helpImgView = (ImageView)findViewById(R.id.imageHelpView);
		helpImgView.setOnClickListener(new ClickListener(this));
		rotateImgView = (ImageView)findViewById(R.id.imgRotateView);
		rotateImgView.setOnClickListener(new ClickListener(this));
		deleteImgView = (ImageView)findViewById(R.id.imgDelView);
		deleteImgView.setOnClickListener(new ClickListener(this));
		anchorImgView = (ImageView)findViewById(R.id.imgAnchView);
		anchorImgView.setOnClickListener(new ClickListener(this));

		pgb1 = (Button)findViewById(R.id.btnPage1);
		pgb1.setOnClickListener(new ClickListener(this));
		pgb2 = (Button)findViewById(R.id.btnPage2);
		pgb2.setOnClickListener(new ClickListener(this));
		pgb3 = (Button)findViewById(R.id.btnPage3);
		pgb3.setOnClickListener(new ClickListener(this));
		pgb4 = (Button)findViewById(R.id.btnPage4);
		pgb4.setOnClickListener(new ClickListener(this));
		pgb5 = (Button)findViewById(R.id.btnPage5);
		pgb5.setOnClickListener(new ClickListener(this));
		pgb6 = (Button)findViewById(R.id.btnPage6);
		pgb6.setOnClickListener(new ClickListener(this));

		codesLayout = (LinearLayout) findViewById(R.id.codesLayout);
		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		// Keeps the right column above drawView, with a bottom margin equal to the delete icon's
		// height.
		rightLayout.bringToFront();
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)rightLayout.getLayoutParams();
		lp1.setMargins(0, 0, 0, deleteImgView.getDrawable().getIntrinsicHeight());
		drawView = new SetupView(this, this);
		drawView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		centerLayout = (LinearLayout) findViewById(R.id.centerLayout);
		textv = new TextView(this);
		textv.setTextSize(12);
		centerLayout.addView(drawView);
		findViewById(R.id.leftLayout).bringToFront();
		
		thLayout = (LinearLayout) findViewById(R.id.thumbLayout); 
		// On success, thumbnails are rebuilt in list order so that child i of thLayout is pilot i.
		// ss.onClick(null) then switches to operation mode, and the null view means nothing is
		// saved.
		if (loadConfigFile(isFirstRun)) {
			thLayout.removeAllViews();
			for (XmlConfig pilot : cfg.getList()) {
				addPilotThumbnail(pilot);
			}
			showSelectedPilot();
			ss.onClick(null);
		}
		else {
			// No usable config: stay in setup mode with an empty list, which also hides the
			// load-codes button.
			showSetup();
		}

		// IrDa is created after the UI so that the help dialog can be shown over it when the IR
		// hardware is not OK.
		irda = new IrDa(this);
		if (!irda.isOK()) {
			showHelp(R.string.help9t, R.string.help9);
		}
		setFullscreen(true);
	}
	

	/**
	 * Saves only in operation mode, storing the selected index as the config's rotation so that
	 * loadConfigFile restores the selection on the next start.
	 */
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) 
	{
		if (mode == MODE_OPERATION) {
			cfg.setRotation(selPilotIdxGet());
			saveConfigFile();			
		}
	}	
	
	public void addPilotThumbnail(XmlConfig pilot) {
		ImageView pilotView = new ImageView(this);
		// Every pilot gets a child in thLayout, so children match pilots by position. An unreadable
		// image leaves its thumbnail empty.
		Bitmap bmp=Pilot.decodeFile(new File(pilot.getImgPath()), 200);
		if (null != bmp) {
			Drawable imgPic = new BitmapDrawable(getResources(), bmp);
			pilotView.setImageDrawable(imgPic);
		}
		pilotView.setPadding(5, 5, 5, 5);
		// Each thumbnail is 100 by 70 dp, converted with getPixels.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(getPixels(100),getPixels(70));
		pilotView.setLayoutParams(lp);
		pilotView.setAdjustViewBounds(true);
		// The listener keeps the XmlConfig object itself and finds its index by identity when
		// clicked.
		pilotView.setOnClickListener(new ThumbListener(this, pilot));
		thLayout.addView(pilotView);
	}
	
	public void showText(String text) {
		if (textv != null && text != null) {
			textv.setText(text);
		}
	}
	
	/**
	 * Precondition: codeButtons is not null and a pilot with a LircConfig is selected, because the
	 * code at index codeButtons.size() is read to choose the background.
	 */
	@SuppressLint("NewApi")
	public void addBaton(String label) {
		Button bt1 = new Button(this);

		bt1.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		bt1.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		bt1.setPadding(getPixels(6),0,getPixels(25),0);
		bt1.setMinimumHeight(30);
		// The first button starts selected (green), the others blue. The "dot" variant is used
		// when the code has a nonzero x position.
		if (codeButtons.size() == 0) {
			IrCode irCode = getLircConfig().getCode(codeButtons.size());
			if (irCode.getxPos() != 0f) {
				bt1.setBackgroundResource(R.drawable.green_dot_button);
			}
			else {
				bt1.setBackgroundResource(R.drawable.green_button);
			}
			selectedButton = 0;
		}
		else {
			IrCode irCode = getLircConfig().getCode(codeButtons.size());
			if (irCode.getxPos() != 0f) {
				bt1.setBackgroundResource(R.drawable.blue_dot_button);
			}
			else {
				bt1.setBackgroundResource(R.drawable.blue_button);
			}
		}
		// The text is cut to 16 characters, but the font size uses the full length. A 10-character
		// label gets 10f on a phone (len < 11) and 12f on a tablet (len < 13).
		final int end = Math.min(16, label.length());
		bt1.setText(label.substring(0,end));
		bt1.setTextColor(Color.WHITE);
		int len = label.length();
		float fontSize;
		
		if (isTablet) {
			if (len < 8) {
				fontSize = 18f;
			}
			else if (len < 9) {
				fontSize = 16f;
			}
			else if (len < 10) {
				fontSize = 14f;
			}
			else if (len < 13) {
				fontSize = 12f;
			}
			else {
				fontSize = 10f;
			}
		}
		else {
			if (len < 7) {
				fontSize = 14f;
			}
			else if (len < 9) {
				fontSize = 12f;
			}
			else if (len < 11) {
				fontSize = 10f;
			}
			else if (len < 13) {
				fontSize = 8f;
			}
			else {
				fontSize = 6f;
			}
		}
		
		bt1.setTextSize(fontSize);
	    // Text alignment needs API 17, hence the NewApi suppression on this method.
	    bt1.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		// Each button gets its own listener instance, which handles both tap (send) and long press
		// (clear position).
		CodeButtonListener cbl = new CodeButtonListener(this);
		bt1.setOnClickListener(cbl);
		bt1.setOnLongClickListener(cbl);
		codesLayout.addView(bt1);
		codeButtons.add(bt1);
	}

	/**
	 * Removes only the views. Callers then assign a fresh codeButtons list before adding buttons
	 * again.
	 */
	private void removeCodeButtons() {
		if (codesLayout != null) {
			codesLayout.removeAllViews();
		}
	}
	
	/**
	 * Returns null when nothing is selected, so callers that dereference the result need a
	 * selection first.
	 */
	public LircConfig getLircConfig() 
	{
		LircConfig retVal = null;
		if (selPilotIdxGet() >= 0) {
			retVal = cfg.getList().get(selPilotIdxGet()).getLc();
		}
		return retVal;
	}

	private void saveConfigFile() {
		// Writes with default XStream settings and overwrites the file. An IOException is only
		// printed, so a failed save is silent.
		XStream xstream = new XStream();
		String xml = xstream.toXML(cfg);
		
	    String rootPath = Environment.getExternalStorageDirectory().getPath() + IR_FOLDER + "/" + IR_CONFIG;
	    
		File file = new File(rootPath);
		FileWriter fr = null;
		try {
			fr = new FileWriter(file);
			fr.write(xml);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (fr != null) {
				try {
					fr.close();
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the whole file into one string. If the file cannot be read, contents stays empty,
	 * fromXML throws, and the method returns false.
	 */
	private boolean loadConfigFile(boolean isFirstRun) {
	    String rootPath = Environment.getExternalStorageDirectory().getPath() + IR_FOLDER;
	    StringBuilder contents = new StringBuilder();
	    try
	    {
			BufferedReader input = new BufferedReader(new FileReader(new File(new File(rootPath), IR_CONFIG)));
			try {
				String line = null; //not declared within while loop
				while (( line = input.readLine()) != null){
					contents.append(line);
					contents.append(System.getProperty("line.separator"));
				}
			}
			finally {
				input.close();
			}
	    }
	    catch (IOException ex){
	      ex.printStackTrace();
	    }
	    String outStr = contents.toString();
		XStream xstream = new XStream();
		// Deserialisation starts from no allowed types, then permits null, primitives, arrays,
		// collections, maps, String and classes under com.dalnelio.irpilot. Any other type in the
		// XML makes fromXML throw, and the catch returns false.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypesByWildcard(new String[] { "com.dalnelio.irpilot.**" });
		try {
			cfg = (Config)xstream.fromXML(outStr);
			// An empty pilot list counts as a failed load, so the caller falls back to setup mode.
			if (cfg == null || cfg.getList().size() == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		// On success, the saved rotation becomes the selected index, and the page buttons are
		// refreshed through selPilotIdxSet.
		selPilotIdxSet(cfg.getRotation());
		return true;
	}

	/**
	 * Each default file is copied only when missing, so files the user has edited survive
	 * restarts. The result is true only when ir_config.xml had to be created.
	 */
	private boolean initConfigFolder() {
		boolean retVal = false;
	    String rootPath = Environment.getExternalStorageDirectory().getPath() + IR_FOLDER;
		File file = new File(rootPath);
		file.mkdir();
		File pilotFile = new File(rootPath, "pilot_nbox.png");
		if (!pilotFile.exists()) {
			createFileFromResource(pilotFile, R.drawable.pilot_nbox);
		}
		pilotFile = new File(rootPath, "sony_rm_ed016.png");
		if (!pilotFile.exists()) {
			createFileFromResource(pilotFile, R.drawable.sony_rm_ed016);
		}
		pilotFile = new File(rootPath, "the_ugly.png");
		if (!pilotFile.exists()) {
			createFileFromResource(pilotFile, R.drawable.the_ugly);
		}
		pilotFile = new File(rootPath, IR_CONFIG);
		if (!pilotFile.exists()) {
			createFileFromResource(pilotFile, R.raw.ir_config);
			retVal = true;
		}
		pilotFile = new File(rootPath, "nBox.txt");
		if (!pilotFile.exists()) {
			createFileFromResource(pilotFile, R.raw.nbox);
		}
		pilotFile = new File(rootPath, "RM-ED016.txt");
		if (!pilotFile.exists()) {
			createFileFromResource(pilotFile, R.raw.rm_ed016);
		}
		return retVal;
	}
	
	// Copies pre-set resources to the storage
	private void createFileFromResource( File file, int resource ) {
		// The buffer is 1024 bytes and the file is written chunk by chunk.
		int i = 0;
		byte[] buffer = new byte[1024];
		FileOutputStream out = null;
		InputStream is = null;
		
		try {
			out = new FileOutputStream(file);
			is = getResources().openRawResource(resource);

			// Copying stops on end of stream (-1) and also on a zero-byte read. Errors are
			// swallowed; a partial file is deleted, so the next start copies it again.
			while( (i=is.read(buffer))>0 ){
			   out.write(buffer,0,i);
			}
			out.flush();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			file.delete();
		}
		finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch(IOException e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch(IOException e) {
			}
		}
	}
	
	/**
	 * Hides the two side columns; the views stay laid out because INVISIBLE keeps their space.
	 */
	@SuppressLint("NewApi")
	protected void hideSetup(){
		findViewById(R.id.leftLayout).setVisibility(View.INVISIBLE);
		rightLayout.setVisibility(View.INVISIBLE);
	}
	
	protected void showSetup(){
		
		findViewById(R.id.leftLayout).setVisibility(View.VISIBLE);
		rightLayout.setVisibility(View.VISIBLE);
		Button buttonLoadLirc = (Button) findViewById(R.id.btnLoadLirc2);
		// Codes attach to the selected pilot, so the load-codes button is disabled and hidden
		// until at least one pilot exists.
		if (cfg.getList().size() == 0) {
			buttonLoadLirc.setEnabled(false);
			buttonLoadLirc.setVisibility(View.INVISIBLE);
		}
		else {
			buttonLoadLirc.setEnabled(true);
			buttonLoadLirc.setVisibility(View.VISIBLE);
		}
	}
	
	protected void setMode(int mode) {
		this.mode = mode;
	}

	protected int getMode() {
		return mode;
	}

	/**
	 * Every picker returns a MyParcelable under "name_of_extra", and getMdata gives its string. A
	 * null data intent, such as on cancel, is ignored.
	 */
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == REQUEST_REMOTE_PICTURE) {
		    if (data != null) {
		    	MyParcelable myParcelableObject = 
		                          data.getParcelableExtra("name_of_extra");
		    	String imagePath = myParcelableObject.getMdata();
		    	// A new picture becomes a new pilot appended to the list. It is selected as the
		    	// last index, and its thumbnail is appended too, so positions stay matched.
		    	XmlConfig wc = new XmlConfig();
		    	wc.setImgPath(imagePath);
		    	cfg.getList().add(wc);
		    	selPilotIdxSet(cfg.getList().size()-1);
		    	addPilotThumbnail(wc);
		    	showSelectedPilot();
		    	showText(myParcelableObject.getMdata());
		    	showSetup();
		    }
	    }
	    if (requestCode == REQUEST_LIRC_FILE) {
		    if (data != null) {
		    	MyParcelable myParcelableObject = 
		                          data.getParcelableExtra("name_of_extra");
		    	loadLircFile(myParcelableObject.getMdata());
		    	drawView.invalidate();
		    	showText(myParcelableObject.getMdata());
		    }
	    }
	    if (requestCode == REQUEST_DB_ENTRY) {
		    if (data != null) {
		    	MyParcelable myParcelableObject = 
		                          data.getParcelableExtra("name_of_extra");
		    	String rcv = myParcelableObject.getMdata();
		    	// Expects "pos:size" with two decimal integers; for example, "1200:350" unpacks
		    	// 350 bytes starting at offset 1200. The string is remembered before it is parsed.
		    	String[] stab = rcv.split(":");
		    	if (stab.length >= 2) {
			    	lastDbSelection = rcv;
		    		int pos = Integer.parseInt(stab[0]);
		    		int size = Integer.parseInt(stab[1]);
		    		loadLircFile2(pos,size);
		    		drawView.invalidate();
		    		showText(myParcelableObject.getMdata());
		    	}
		    }
	    }
	}

	/**
	 * Hands the whole list and the index to drawView, then rebuilds the code buttons and thumbnail
	 * frames. With no selection it only clears the buttons.
	 */
	@SuppressLint("NewApi")
	protected void showSelectedPilot(){

		drawView.setObrazeki(cfg.getList(), selPilotIdxGet());
		removeCodeButtons();
		if (selPilotIdxGet() >= 0) {
			codeButtons = new ArrayList<Button>();
			LircConfig lConfig = cfg.getList().get(selPilotIdxGet()).getLc();
			if (lConfig != null) {
				for (int i = 0; i < lConfig.getCodesCount(); ++i) {
					String label = lConfig.getCode(i).getText();
					addBaton(label);
				}
			}
			// Relies on thLayout children being in list order. The selected thumbnail gets a green
			// frame at alpha 100, and all others lose their background.
			for (int i = 0; i < thLayout.getChildCount(); i++) {
				ImageView iv = (ImageView)thLayout.getChildAt(i);
				if (i == selPilotIdxGet()) {
					Drawable frame = getResources().getDrawable(R.drawable.green_frame);
					frame.setAlpha(100);
					iv.setBackground(frame);
				}
				else {
					iv.setBackground(null);
				}
			}
		}
	}

	/**
	 * Does nothing with no selection. A read error returns before any change, so the pilot keeps
	 * its old codes.
	 */
	private void loadLircFile(String fPath) {
		if (selPilotIdxGet() >= 0) {
			List<String> fContent = new ArrayList<String>();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(fPath));
				String line = br.readLine();
				while (line != null) {
					fContent.add(line);
					line = br.readLine();
				}
			} catch (IOException e) {
				return;
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
				}
			}
			LircConfig lConfig = new LircConfig();
			// The file's lines are parsed by LircConfig, and the result replaces the selected
			// pilot's codes before the buttons are rebuilt.
			lConfig.init(fContent);
			cfg.getList().get(selPilotIdxGet()).setLc(lConfig);
			removeCodeButtons();
			codeButtons = new ArrayList<Button>();
			for (int i = 0; i < lConfig.getCodesCount(); ++i) {
				String label = lConfig.getCode(i).getText();
				addBaton(label);
			}
		}
	}

	public void showHelp(int helpTitleID, int helpTextID) {
		AlertDialog.Builder ad;

		ad = new AlertDialog.Builder(this);
		ad.setTitle(getResources().getString(helpTitleID));
		ad.setMessage(getResources().getString(helpTextID));
		ad.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});
		ad.show();
	}

	/**
	 * In setup mode, back reloads the config from disk, which drops unsaved edits. It then clicks
	 * the mode icon, which switches to operation mode and, because a view is passed, saves. In
	 * help mode the press goes to the help icon's listener.
	 */
	@Override
	public void onBackPressed()
	{
		if (mode == MODE_SETUP) {
			boolean loaded = loadConfigFile(false);
			if (loaded) {
				thLayout.removeAllViews();
				for (XmlConfig pilot : cfg.getList()) {
					addPilotThumbnail(pilot);
				}
				showSelectedPilot();
			}
			modeImgView.performClick();

		}
		else if (mode == MODE_HELP) {
			helpImgView.performClick();
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Reads the packed code database into a fixed buffer of 4,700,000 bytes until the buffer is full
	 * or the stream ends, then gunzips the slice [pos, pos + cnt). pos + cnt must not exceed that
	 * buffer.
	 */
	private void loadLircFile2(int pos, int cnt) {
		// Assumes a pilot is selected, since the result is stored at selPilotIdxGet() without a
		// check. A read failure returns before anything changes.
		InputStream is = null;
		byte[] buffer = new byte[4700000];
		byte[] data = new byte[cnt];
		try {
			is = this.getResources().openRawResource(R.raw.pcodes);
			int n = 0, r;
			// A read into the full buffer asks for 0 bytes and returns 0, so the loop ends both at
			// end of stream and when the buffer is full.
			while ((r = is.read(buffer, n, buffer.length - n)) > 0)
				n += r;
		} catch (Exception e1) {
			return;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}

		for (int i = 0; i < cnt; ++i) {
			data[i] = buffer[pos + i];
		}
		String text;
		try {
			text = decompress(data);
		} catch (Exception e) {
			return;
		}
		// The decompressed text is split on "\n" and parsed with initFromDb, then the buttons are
		// rebuilt as in loadLircFile.
		String[] lines = text.split("\n");
		LircConfig lConfig = new LircConfig();
		lConfig.initFromDb(lines);
		cfg.getList().get(selPilotIdxGet()).setLc(lConfig);
		removeCodeButtons();
		codeButtons = new ArrayList<Button>();
		for (int i = 0; i < lConfig.getCodesCount(); ++i) {
			String label = lConfig.getCode(i).getText();
			addBaton(label);
		}
	}

	/**
	 * Returns null for null input. Otherwise the gunzipped UTF-8 lines are joined with "\n", with
	 * no trailing newline. Blank lines before the first non-empty line vanish, because no
	 * separator is added while outStr is still empty; for example, "\na\r\nb\n" gives "a\nb".
	 */
	public static String decompress(byte[] bytes) throws Exception {
		String outStr = null;
		if (bytes != null) {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));
			BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
			outStr = "";
			String line;
			try {
				while ((line = bf.readLine()) != null) {
					if (outStr.length() > 0) {
						outStr += "\n";
					}
					outStr += line;
				}
			} finally {
				bf.close();
			}
		}
		return outStr;
	}


	/**
	 * Converts dp to pixels for the current density and truncates. At density 2.0, 100 dp gives
	 * 200 px.
	 */
	private int getPixels(int dipValue) 
	{
	    Resources r = getResources();
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                                             dipValue,
	                                             r.getDisplayMetrics());
	    return px;
	}
	
	/**
	 * In setup mode, moves the selected pilot's page by lrCnt and wraps once into 0..5: page 5 + 1
	 * becomes 0, and page 0 - 1 becomes 5. In operation mode, it animates only when the pilots use
	 * more than one distinct page.
	 */
	public void pageShift(int lrCnt, boolean isX) {
		if (mode == MODE_SETUP) {
			int currentPage = getCurrentPage();
			currentPage += lrCnt;
			if (currentPage < 0) {
				currentPage += 6;
			}
			if (currentPage > 5) {
				currentPage -= 6;
			}
			cfg.getList().get(selPilotIdxGet()).setPage(currentPage);
		}
		else if (mode == MODE_OPERATION){
			if (cfg.getList() != null && cfg.getList().size() > 0) {
				Set<Integer> pgSet = new HashSet<Integer>();
				for (XmlConfig xl : cfg.getList()) {
					pgSet.add(xl.getPage());
				}
				if (pgSet.size() > 1) {
					animatePageShift(lrCnt, isX);
				}
			}
		}
	}
	
	/**
	 * isX picks a horizontal slide by drawView.xRes, otherwise a vertical one by yRes, and a
	 * negative lrCnt flips the direction. With xRes 800 and lrCnt 1, the view slides out to -800
	 * over 500 ms, accelerating. The page then changes, and the view slides in from +800.
	 */
	private void animatePageShift(int lrCnt, boolean isX) {

		float xdest;
		float ydest;
		
		if (isX) {
			xdest = drawView.xRes;
		}
		else {
			xdest = 0;
		}
		if (isX) {
			ydest = 0;
		}
		else {
			ydest = drawView.yRes;
		}
		
		if (lrCnt < 0) {
			xdest = -xdest;
			ydest = -ydest;
		}
		
		TranslateAnimation ta1 = new TranslateAnimation(0, -xdest, 0, -ydest);
		ta1.setDuration(500);
		ta1.setInterpolator(new AccelerateInterpolator());
		
		TranslateAnimation ta2 = new TranslateAnimation(xdest, 0, ydest, 0);
		ta2.setDuration(500);
		
		ta1.setAnimationListener(new ShiftAnimation( ta2, lrCnt ));
		drawView.startAnimation(ta1);
	}
	
	/**
	 * Ignored with no selection. Otherwise it stores the page on the selected pilot and redraws.
	 */
	public void setCurrentPage(int cpg) {
		if (selPilotIdxGet() >= 0) {
			cfg.getList().get(selPilotIdxGet()).setPage(cpg);
			setPageButtons(cpg);
			drawView.invalidate();
		}
	}
	
	/**
	 * Maps page to list index. When several pilots share a page, the highest index wins because
	 * put overwrites. With pages {0, 2, 5}, current page 2 moves to 5, and 5 wraps to 0. Assigning
	 * the field and then calling setPageButtons matches what selPilotIdxSet does.
	 */
	private void setNextPage() {

		Map.Entry<Integer, Integer> entry;
		
		if (cfg.getList() != null && cfg.getList().size() > 0) {
			TreeMap<Integer, Integer> pgMap = new TreeMap<Integer, Integer>();
			for (int i = 0; i < cfg.getList().size(); i++) {
				pgMap.put(cfg.getList().get(i).getPage(), i);
			}
			entry = pgMap.higherEntry(getCurrentPage());
			if (entry == null) {
				entry = pgMap.firstEntry();
			}
			selPilotIdx = entry.getValue();
			setPageButtons(getCurrentPage());
		}
	}
	
	/**
	 * Mirror of setNextPage: the next lower page, wrapping to the highest when there is none
	 * below.
	 */
	private void setPrevPage() {

		Map.Entry<Integer, Integer> entry;
		
		if (cfg.getList() != null && cfg.getList().size() > 0) {
			TreeMap<Integer, Integer> pgMap = new TreeMap<Integer, Integer>();
			for (int i = 0; i < cfg.getList().size(); i++) {
				pgMap.put(cfg.getList().get(i).getPage(), i);
			}
			entry = pgMap.lowerEntry(getCurrentPage());
			if (entry == null) {
				entry = pgMap.lastEntry();
			}
			selPilotIdxSet(entry.getValue());
		}
	}
	
	/**
	 * Returns 0 both for a pilot on page 0 and for no selection.
	 */
	public int getCurrentPage() {
		int retVal = 0;
		int selPilotIdx = selPilotIdxGet();
		if (cfg != null && cfg.getList() != null && selPilotIdx >= 0) {
			retVal = cfg.getList().get(selPilotIdx).getPage();
		}
		return retVal;
	}
	
	/**
	 * The button for page nr gets alpha 0.6 and the others 0.2. Each button's background shows
	 * whether any pilot sits on its page (blue100rd) or none does (blue100).
	 */
	private void setPageButtons(int nr) {
		
		float alfa;
		if (nr < 0 || nr > 6)
			return;

			
		if (nr == 0) {
			alfa = 0.6f;
		}
		else {
			alfa = 0.2f;
		}
		pgb1.setAlpha(alfa);
		if (hasPagePilot(0)) {
			pgb1.setBackgroundResource(R.drawable.blue100rd);
		}
		else {
			pgb1.setBackgroundResource(R.drawable.blue100);
		}
			
		if (nr == 1) {
			alfa = 0.6f;
		}
		else {
			alfa = 0.2f;
		}
		pgb2.setAlpha(alfa);
		if (hasPagePilot(1)) {
			pgb2.setBackgroundResource(R.drawable.blue100rd);
		}
		else {
			pgb2.setBackgroundResource(R.drawable.blue100);
		}
		if (nr == 2) {
			alfa = 0.6f;
		}
		else {
			alfa = 0.2f;
		}
		pgb3.setAlpha(alfa);
		if (hasPagePilot(2)) {
			pgb3.setBackgroundResource(R.drawable.blue100rd);
		}
		else {
			pgb3.setBackgroundResource(R.drawable.blue100);
		}
		if (nr == 3) {
			alfa = 0.6f;
		}
		else {
			alfa = 0.2f;
		}
		pgb4.setAlpha(alfa);
		if (hasPagePilot(3)) {
			pgb4.setBackgroundResource(R.drawable.blue100rd);
		}
		else {
			pgb4.setBackgroundResource(R.drawable.blue100);
		}
		if (nr == 4) {
			alfa = 0.6f;
		}
		else {
			alfa = 0.2f;
		}
		pgb5.setAlpha(alfa);
		if (hasPagePilot(4)) {
			pgb5.setBackgroundResource(R.drawable.blue100rd);
		}
		else {
			pgb5.setBackgroundResource(R.drawable.blue100);
		}
		if (nr == 5) {
			alfa = 0.6f;
		}
		else {
			alfa = 0.2f;
		}
		pgb6.setAlpha(alfa);
		if (hasPagePilot(5)) {
			pgb6.setBackgroundResource(R.drawable.blue100rd);
		}
		else {
			pgb6.setBackgroundResource(R.drawable.blue100);
		}
	}
	
	public int selPilotIdxGet() {
		return selPilotIdx;
	}
	
	/**
	 * Also refreshes the page buttons, but does not rebuild the code buttons; call
	 * showSelectedPilot for that.
	 */
	public void selPilotIdxSet(int val) {
		selPilotIdx = val;
		setPageButtons(getCurrentPage());
	}

	private boolean hasPagePilot(int pg_nr) {
		boolean retVal = false;
		for (XmlConfig xcfg : cfg.getList()) {
			if (xcfg.getPage() == pg_nr) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Sets or clears the fullscreen window flag and reapplies the window attributes.
	 */
	private void setFullscreen(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if (on) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		else {
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		win.setAttributes(winParams);
	}
	
	private class CodeButtonListener implements View.OnClickListener, View.OnLongClickListener {

		MainActivity ta = null;

		public CodeButtonListener(MainActivity ta) {
			this.ta = ta;
		}
		
		/**
		 * Matching is by button text, so every button whose text equals the clicked one is
		 * highlighted and sends its code's sequence, and selectedButton ends at the last match.
		 * The sequence is looked up by the code's text, not its index.
		 */
		@Override
		public void onClick(View view) {
			if (ta.getMode() != MODE_HELP) {
				Button btn = (Button) view;
				String btnLabel = btn.getText().toString();
				for (int i = 0; i < ta.codeButtons.size(); ++i) {
					Button loopBtn = ta.codeButtons.get(i);
					String loopBtnLabel = loopBtn.getText().toString();
					IrCode irCode = ta.getLircConfig().getCode(i);
					if (btnLabel.equals(loopBtnLabel)) {
						ta.selectedButton = i;
						if (irCode.getxPos() != 0f) {
							loopBtn.setBackgroundResource(R.drawable.green_dot_button);
						}
						else {
							loopBtn.setBackgroundResource(R.drawable.green_button);
						}
						String seq = ta.getLircConfig().getIrSequence(irCode.getText());
						ta.irda.irSend(seq);
					} else {
						if (irCode.getxPos() != 0f) {
							loopBtn.setBackgroundResource(R.drawable.blue_dot_button);
						}
						else {
							loopBtn.setBackgroundResource(R.drawable.blue_button);
						}
					}
				}
				drawView.invalidate();
			}
			else {
				ta.showHelp(R.string.help6t, R.string.help6);
			}
		}

		/**
		 * Only acts in setup mode. A matching button whose code has a position gets its position
		 * reset to 0,0 and loses the dot. Returning true consumes the press, and returning false
		 * in other modes lets the normal click run.
		 */
		@Override
		public boolean onLongClick(View view) {
			boolean doProcessing = ta.getMode() == MODE_SETUP;
			
			if (doProcessing) {
				Button btn = (Button) view;
				String btnLabel = btn.getText().toString();
				for (int i = 0; i < ta.codeButtons.size(); ++i) {
					Button loopBtn = ta.codeButtons.get(i);
					String loopBtnLabel = loopBtn.getText().toString();
					IrCode irCode = ta.getLircConfig().getCode(i);
					if (btnLabel.equals(loopBtnLabel)) {
						ta.selectedButton = i;
						if (irCode.getxPos() != 0f) {
							loopBtn.setBackgroundResource(R.drawable.green_button);
							irCode.setPos(0f,0f);
						}
					} else {
						if (irCode.getxPos() != 0f) {
							loopBtn.setBackgroundResource(R.drawable.blue_dot_button);
						}
						else {
							loopBtn.setBackgroundResource(R.drawable.blue_button);
						}
					}
				}
				drawView.invalidate();
			}
			return doProcessing;
		}
	}
	
	private class ShiftAnimation implements Animation.AnimationListener 
	{

		Animation nextAnim = null;
		int lrCnt = 0;
		
		public ShiftAnimation (Animation nextAnim, int lrCnt) 
		{
			this.nextAnim = nextAnim;
			this.lrCnt = lrCnt;
		}
		public void onAnimationStart(Animation animation) {
		}

		/**
		 * Runs between the two halves of the slide: switch the pilot while the view is off screen,
		 * redraw, then start the slide back in.
		 */
		public void onAnimationEnd(Animation animation) {
			if (lrCnt > 0) {
				setNextPage();
			}
			if (lrCnt < 0) {
				setPrevPage();
			}
			drawView.invalidate();
			if (nextAnim != null) {
				drawView.startAnimation(nextAnim);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
		
	}
	
	private class ThumbListener implements View.OnClickListener {

		XmlConfig wc = null;
		MainActivity ta = null;

		public ThumbListener(MainActivity ta, XmlConfig wc) {
			this.wc = wc;
			this.ta = ta;
		}
		
		/**
		 * A click on the thumbnail that is already selected returns early and rebuilds nothing. In
		 * help mode it shows this control's help instead.
		 */
		public void onClick(View arg0) {
			if (ta.getMode() != MODE_HELP) {
				for (int i = 0; i < cfg.getList().size(); i++) {
					if (wc == cfg.getList().get(i)) {
						if (ta.selPilotIdxGet() != i) {
							ta.selPilotIdxSet(i);
						}
						else {
							return;
						}
						break;
					}
				}
				ta.showSelectedPilot();
			}
			else {
				ta.showHelp(R.string.help2t, R.string.help2);
			}
		}
	}

	private class SaveSetup implements View.OnClickListener {
		
		MainActivity ta = null;

		public SaveSetup(MainActivity ta) {
			this.ta = ta;
		}
		
		/**
		 * Toggles between setup and operation, showing or hiding the editing controls. Going to
		 * operation saves only when a real view was clicked, so the call from onCreate with null
		 * does not write. Returning to setup rebuilds the code buttons.
		 */
		public void onClick(View arg0) {
			if (ta.getMode() == MODE_HELP) {
				ta.showHelp(R.string.help7t, R.string.help7);
			}
			else {
				if (ta.getMode() == MODE_SETUP) {
					ta.hideSetup();
					ta.setMode(MODE_OPERATION);
					ta.modeImgView.setImageResource(R.drawable.setup_icon);
					ta.helpImgView.setVisibility(View.INVISIBLE);
					ta.rotateImgView.setVisibility(View.INVISIBLE);
					ta.deleteImgView.setVisibility(View.INVISIBLE);
					ta.anchorImgView.setVisibility(View.INVISIBLE);
					ta.pgb1.setVisibility(View.INVISIBLE);
					ta.pgb2.setVisibility(View.INVISIBLE);
					ta.pgb3.setVisibility(View.INVISIBLE);
					ta.pgb4.setVisibility(View.INVISIBLE);
					ta.pgb5.setVisibility(View.INVISIBLE);
					ta.pgb6.setVisibility(View.INVISIBLE);
					if (arg0 != null) {
						saveConfigFile();
					}
					drawView.setAlpha(false);
				}
				else if (ta.getMode() == MODE_OPERATION) {
					ta.showSetup();
					ta.setMode(MODE_SETUP);
					ta.modeImgView.setImageResource(R.drawable.green100ok);
					ta.helpImgView.setVisibility(View.VISIBLE);
					ta.rotateImgView.setVisibility(View.VISIBLE);
					ta.deleteImgView.setVisibility(View.VISIBLE);
					ta.anchorImgView.setVisibility(View.VISIBLE);
					ta.pgb1.setVisibility(View.VISIBLE);
					ta.pgb2.setVisibility(View.VISIBLE);
					ta.pgb3.setVisibility(View.VISIBLE);
					ta.pgb4.setVisibility(View.VISIBLE);
					ta.pgb5.setVisibility(View.VISIBLE);
					ta.pgb6.setVisibility(View.VISIBLE);
					drawView.setAlpha(true);
					ta.showSelectedPilot();
				}
				drawView.invalidate();
			}
		}
	}
	
	private class LoadListener implements View.OnClickListener {
		
		MainActivity ta = null;
		int reqCode = 0;

		public LoadListener(MainActivity ta, int reqCode) {
			this.ta = ta;
			this.reqCode = reqCode;
		}
		
		/**
		 * For codes, a dialog offers the database picker (with the last selection, answered under
		 * REQUEST_DB_ENTRY) or a .txt file picker in the data folder. For pictures, it opens the
		 * file picker with image suffixes.
		 */
		@SuppressLint("NewApi")
		public void onClick(View arg0) {
			if (ta.getMode() == MODE_HELP) {
				if (reqCode == REQUEST_LIRC_FILE) {
					ta.showHelp(R.string.help4t, R.string.help4);
				}
				else if (reqCode == REQUEST_REMOTE_PICTURE) {
					ta.showHelp(R.string.help3t, R.string.help3);
				}
			}
			else {
				if (reqCode == REQUEST_LIRC_FILE) {
					AlertDialog.Builder ad;
					
					ad = new AlertDialog.Builder(ta);
					ad.setTitle(getResources().getString(R.string.help10t));
					ad.setMessage(getResources().getString(R.string.help10));
					ad.setPositiveButton(getResources().getString(R.string.database), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
							intent = new Intent(ta, DbExplorer.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.putExtra(EXTRA_PATH, ta.lastDbSelection);
							startActivityForResult(intent, REQUEST_DB_ENTRY);
						}
					});

					ad.setNeutralButton(getResources().getString(R.string.text_file), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
							intent = new Intent(ta, FileExplorer.class);
							intent.setAction(Intent.ACTION_VIEW);
							String message = Environment.getExternalStorageDirectory().getPath() + IR_FOLDER;
							intent.putExtra(EXTRA_PATH, message);
							intent.putExtra(EXTRA_EXTENSION, ".txt");
							startActivityForResult(intent, reqCode);
						}
					});
					
					ad.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					});
					
					ad.show();				
				}
				else if (reqCode == REQUEST_REMOTE_PICTURE) {
					intent = new Intent(ta, FileExplorer.class);
					intent.setAction(Intent.ACTION_VIEW);
					String message = Environment.getExternalStorageDirectory().getPath() + IR_FOLDER;
					intent.putExtra(EXTRA_PATH, message);
					intent.putExtra(EXTRA_EXTENSION, ".jpg#.gif#.png#.bmp");
					startActivityForResult(intent, reqCode);
				}
			}
		}
	}


	/**
	 * Returns milliseconds since the previous call and restarts the count. Because sysTime starts
	 * at 0, the first call returns the full current time.
	 */
	public long getTime() {
		long difr = System.currentTimeMillis() - sysTime;
		sysTime = System.currentTimeMillis();
		return difr;
	}
	
	long sysTime = 0;
}
