/*
 * Lets the user pick a device from a bundled tab-separated database, either through three
 * cascading spinners (manufacturer, device type, device) or by a name search, and returns the
 * chosen entry to the calling activity. onCreate loads and indexes the raw resource, reads an
 * optional preselection from the intent and fills the first spinner. Each spinner selection then
 * fills the next spinner. The selections are kept in the activity's fields. The select button and
 * the search hit buttons turn a choice into a "pos:siz:manufacturer:type:device" string and send
 * it back with result code 1 before finishing.
 */
package com.dalnelio.irpilot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class DbExplorer extends Activity {

	/**
	 * Optional preselection from the caller. It is kept while the spinner cascade restores it, and
	 * cleared once a device is selected or when its format is wrong.
	 */
	String inParam = null;
	private String selManuf = null;
	private String selDevType = null;
	private String selDevice = null;
	/**
	 * Index built from the raw database in loadIndexDb. It must exist before the first spinner is
	 * filled.
	 */
	private Indexes inData = null;
	private EditText searchTextView = null;
	private LinearLayout dsl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.db_explorer);

		loadIndexDb();

		inParam = getIntent().getStringExtra(MainActivity.EXTRA_PATH);
		if (inParam != null) {
			String[] params = inParam.split(":");
			// Only a value with exactly five colon-separated fields is used. Fields 2 to 4 are the
			// manufacturer, type and device to preselect; any other shape drops the preselection.
			if (params.length == 5) {
				selManuf = params[2];
				selDevType = params[3];
				selDevice = params[4];
			} else {
				inParam = null;
			}
		}

		Button buttonSel1 = (Button) findViewById(R.id.sel1_button);
		// The request code picks the branch in BtnListener: 1 returns the spinner selection and 3
		// runs the search. Code 2 is given to the buttons the search creates.
		buttonSel1.setOnClickListener(new BtnListener(this, 1));
		Button buttonSearch = (Button) findViewById(R.id.search_button);
		buttonSearch.setOnClickListener(new BtnListener(this, 3));
		
		Spinner s1 = (Spinner) findViewById(R.id.spinner1);
		// Each listener knows its level in the cascade: 0 is manufacturer, 1 is device type and 2
		// is device.
		s1.setOnItemSelectedListener(new SelectListener(this, 0));
		Spinner s2 = (Spinner) findViewById(R.id.spinner2);
		s2.setOnItemSelectedListener(new SelectListener(this, 1));
		Spinner s3 = (Spinner) findViewById(R.id.spinner3);
		s3.setOnItemSelectedListener(new SelectListener(this, 2));
		
		searchTextView = (EditText) findViewById(R.id.editText1);

		dsl = (LinearLayout) findViewById(R.id.dev_search_list);
		dsl.setOnClickListener(new BtnListener(this, 4));

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, inData.getManuf());
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s1.setAdapter(adapter1);
		// Selecting the preselected manufacturer lets the select listener carry the preselection
		// on to the type and device spinners.
		if (selManuf != null) {
			int pos = adapter1.getPosition(selManuf);
			s1.setSelection(pos);
		}

	}

	// load pilot db and create index
	private void loadIndexDb() {
		// The whole resource is read into memory, and bos.toString decodes the bytes with the
		// platform default charset.
		InputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000000]; // read in chunks until the stream ends
		try {
			is = this.getResources().openRawResource(R.raw.pilots);
			int n;
			// The loop ends when read returns -1 at the end of the stream. A read error leaves
			// whatever was read so far to be indexed.
			while ((n = is.read(buffer)) > 0)
				bos.write(buffer, 0, n);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		String s = bos.toString();
		inData = new Indexes(s);
	}

	 private class BtnListener implements View.OnClickListener {
		DbExplorer dbe = null;
		int reqCode = 0;

		public BtnListener(DbExplorer dbe, int reqCode) {
			this.dbe = dbe;
			this.reqCode = reqCode;
		}

		@Override
		@SuppressLint("NewApi")
		public void onClick(View view) {
			if (reqCode == 1) {
				// The current spinner selection is looked up; if that combination is not in the
				// index, passVal is null.
				String passVal = inData.getDevPos(dbe.selManuf,
						dbe.selDevType, dbe.selDevice);
				MyParcelable myParcelableObject = new MyParcelable(passVal);
				Intent intent = DbExplorer.this.getParentActivityIntent();
				intent.putExtra("name_of_extra", myParcelableObject);
				setResult(1, intent);
				finish();
			} else if (reqCode == 2){
				Button btn = (Button)view;				
				// findCode built this text as manufacturer key, type key and device name joined by
				// tabs. Text of any other shape is ignored.
				String prm[] = btn.getText().toString().split("\t");
				if (prm!=null && prm.length == 3) {					
					String passVal = inData.getDevPos(prm[0], prm[1], prm[2]);
					MyParcelable myParcelableObject = new MyParcelable(passVal);
					Intent intent = DbExplorer.this.getParentActivityIntent();
					intent.putExtra("name_of_extra", myParcelableObject);
					setResult(1, intent);
					finish();
				}
			} else if (reqCode == 3){
				// Old hits are cleared first, so a short pattern or a search with no matches
				// leaves the list empty.
				dsl.removeAllViews();
				String patrn = searchTextView.getText().toString();
				// At least two characters are needed, and at most 20 hits are shown.
				if (patrn != null && patrn.length()>1) {
					List<String> retList = inData.findCode(patrn, 20);
					if (retList.size()>0) {
						View.OnClickListener ocl = new BtnListener(dbe, 2);
						for (String str:retList) {
							Button tv = new Button(dbe);
							tv.setText(str);
							tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
							tv.setOnClickListener(ocl);
							dsl.addView(tv);
						}
						dsl.setClickable(true);
						dsl.setFocusable(true);
						dsl.invalidate();
					}
				}
			}
		}
	}

	 /**
	  * Fills the next spinner in the cascade from the index whenever one spinner's selection
	  * changes.
	  */
	 private class SelectListener implements AdapterView.OnItemSelectedListener {
		 
		 DbExplorer dbe;
		 int lvl;
		 
		 
		 public SelectListener(DbExplorer dbe, int lvl){
			 this.dbe = dbe;
			 this.lvl = lvl;
		 }

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String selString = (String)parent.getAdapter().getItem(position);
			
			// Choosing a manufacturer refills the type spinner. While a preselection is pending,
			// its stored type is selected instead of the first entry.
			if (lvl == 0){
				dbe.selManuf = selString;
				String[] dType = inData.getTypes(dbe.selManuf);  
				Spinner s2 = (Spinner)findViewById(R.id.spinner2);
				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(dbe, android.R.layout.simple_spinner_item, dType);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s2.setAdapter(adapter2);
				if (inParam != null && dbe.selDevType != null) {
					int pos = adapter2.getPosition(dbe.selDevType);
					s2.setSelection(pos);
				}
			} else if (lvl == 1){
				dbe.selDevType = selString;
				// getDevices returns null for a manufacturer and type pair it does not know.
				String[] devices = inData.getDevices(dbe.selManuf, dbe.selDevType);				
				Spinner s3 = (Spinner) findViewById(R.id.spinner3);				
				ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(dbe, android.R.layout.simple_spinner_item, devices);
				adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s3.setAdapter(adapter3);
				if (inParam != null && dbe.selDevice != null) {
					int pos = adapter3.getPosition(dbe.selDevice);
					s3.setSelection(pos);
				}
			} else if (lvl == 2) {
				dbe.selDevice = selString;
				// Clearing the preselection here means later changes to the upper spinners show
				// their first entries instead of restoring the old choice.
				inParam = null;
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		 
	 }

	/**
	 * Three nested TreeMaps, keyed by normalised manufacturer key, then normalised type key, then
	 * exact device name. Two side maps link each key back to the display name first seen for it.
	 */
	private class Indexes {

		private Map<String, Map<String, Map<String, Device>>> pNames = new TreeMap<String, Map<String, Map<String, Device>>>();
		private Map<String, String> mKeyName = new HashMap<String, String>();
		private Map<String, String> tKeyName = new HashMap<String, String>();
		private List<String> searchTab = new ArrayList<String>();

		public Indexes(String sInp) {
			// Each line needs exactly six tab-separated fields; other lines, such as blank ones,
			// are skipped.
			String[] ar = sInp.split("\n");
			for (String str : ar) {
				String[] parm = str.split("\t");
				if (parm.length == 6) {
					
					// 0 - position
					// 1 - size
					// 2 - counter
					// 3 - manufacturer
					// 4 - device type
					// 5 - name- title
					
					String pos = parm[0];
					String siz = parm[1];
					String cnt = parm[2];
					String mnf = parm[3];
					String dvt = parm[4];
					String dev = parm[5];
					
					Map<String, String> dvm = new TreeMap<String, String>();
					dvm.put(dev, pos + ":" + siz);
					
					
					// Keys are lowercase with spaces removed, so "Ab Cd" and "abcd" share one
					// entry, which keeps the first spelling seen as its display name.
					String mkey = getKeyFromName(mnf);
					String tkey = getKeyFromName(dvt);
					
					Map<String, Map<String, Device>> mn = pNames.get(mkey);
					if (mn == null) {
						mn = new TreeMap<String, Map<String, Device>>();
						pNames.put(mkey, mn);
						mKeyName.put(mkey, mnf);
					}
					Map<String, Device> dt = mn.get(tkey);
					if (dt == null){ 
						dt = new TreeMap<String, Device>();
						mn.put(tkey, dt);
						tKeyName.put(tkey, dvt);
					}
					// A repeated device name under the same manufacturer and type replaces the
					// earlier entry.
					dt.put(dev, new Device(dev, pos, siz, cnt));
					
					searchTab.add(mnf + ";" + dev);
				}
			}
		}

		/**
		 * Names come out in sorted key order, not sorted by display name.
		 */
		public String[] getManuf() {
			List<String> rList = new ArrayList<String>();
			for (String key : pNames.keySet()) {
				rList.add(mKeyName.get(key));
			}
			return rList.toArray(new String[0]);
		}

		/**
		 * Returns null for an unknown manufacturer.
		 */
		public String[] getTypes(String manuf) {
			Map<String, Map<String, Device>> dtm = pNames.get(getKeyFromName(manuf));
			if (dtm != null) {
				List<String> kNames = new ArrayList<String>();
				for (String tKey : dtm.keySet()){
					kNames.add(tKeyName.get(tKey));
				}
				return kNames.toArray(new String[0]);
			} else {
				return null;
			}  
		}

		public String[] getDevices(String manuf, String dType) {
			String[] ss = null;
			Map<String, Map<String, Device>> dtm = pNames.get(getKeyFromName(manuf));
			if (dtm != null) {
				Map<String, Device> dvm = dtm.get(getKeyFromName(dType));
				if (dvm != null) {
					ss = dvm.keySet().toArray(new String[0]);
				} 
			}
			return ss;
		}

		/**
		 * The result has the form "pos:siz:manufacturer:type:device", which matches the five-field
		 * preselection that onCreate accepts. It is null when any level is missing.
		 */
		public String getDevPos(String manuf, String dType,
				String device) {
			String retVal = null;
			Map<String, Map<String, Device>> dtm = pNames.get(getKeyFromName(manuf));
			if (dtm != null) {
				Map<String,Device> dvm = dtm.get(getKeyFromName(dType));
				if (dvm != null) {
					Device dv = dvm.get(device);
					if (dv!=null) {
						// The names as the spinners show them, also when a search hit passes keys.
						retVal = dv.pos + ":" + dv.siz + ":" + mKeyName.get(getKeyFromName(manuf)) + ":"
								+ tKeyName.get(getKeyFromName(dType)) + ":" + device;
					}
				} 
			}			
			return retVal;
		}
		
		// search device names containing pattern, stop after maxRes hits
		public List<String> findCode(String pattern, int maxRes){
			// Hits come in key order, each as "manufacturerKey<tab>typeKey<tab>device", and the
			// match ignores case.
			List<String> retVal = new ArrayList<String>();
			for (Map.Entry<String, Map<String, Map<String, Device>>> ent : pNames.entrySet()) {
				String manufK = ent.getKey();
				for (Map.Entry<String, Map<String, Device>> typ : ent.getValue().entrySet()) {
					String dTypeK = typ.getKey();
					for (Map.Entry<String, Device> devi : typ.getValue().entrySet()){
						String dName = devi.getKey();
						if (StringUtils.containsIgnoreCase(dName, pattern)){
							retVal.add(manufK + "\t" + dTypeK + "\t" + dName);
						}
						// The size is checked after every device, so the list never holds more
						// than maxRes entries.
						if (retVal.size() >= maxRes){
							return retVal;
						}
					}
				}
			}
			return retVal;
		}

		private String getKeyFromName(String name) {
			// For example, "Home Cinema" becomes "homecinema", and null stays null.
			return name == null ? null : StringUtils.lowerCase(name).replaceAll(" ", "");
		}

		private class Device {
			public String name;
			public String pos;
			public String siz;
			public String cnt;
			public Device(String name, String pos, String siz, String cnt) {
				super();
				this.name = name;
				this.pos = pos;
				this.siz = siz;
				this.cnt = cnt;
			}
		}

	}

}
