/*
 * Shows one recorded day of positions on an AMap map, with day distance, average speed and top
 * speed. The chosen date is kept as a yyyy-MM-dd name that serves both as the local file name and
 * as the source of the download path. reFreshMarker downloads the file when the network is up, or
 * reads the local copy when it is not, and then runs parseLocationTask. That task fills
 * latlngBeans on a worker thread, sends mHandler a message so addMarker draws on the main thread,
 * and then fits the camera to all points. The date wheels share the fields month and day: setYear,
 * setMonth and calDays write them, and the wheel setup and listeners read them afterwards.
 */
package com.dranero.security.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.amap.api.trace.TraceOverlay;
import com.dranero.security.R;
import com.dranero.security.adapter.CalendarTextAdapter;
import com.dranero.security.app.MyApplication;
import com.dranero.security.bean.LocationBean;
import com.dranero.security.location.LocationUtils;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.util.DisPlayUtils;
import com.dranero.security.util.EncoderData;
import com.dranero.security.util.FileUtils;
import com.dranero.security.wheelview.OnWheelChangedListener;
import com.dranero.security.wheelview.OnWheelScrollListener;
import com.dranero.security.wheelview.WheelView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for clicks on the back arrow, the title, the refresh button and the popup's cancel and
 * confirm buttons. A single switch on the view id in onClick routes each one.
 */
public class RecorderActivity extends FragmentActivity implements View.OnClickListener{
	
	private AMap aMap;
	private MapView mapView;
	private ImageView backView;
	private TextView titleView;
	private Button refreshBtn;
	private TextView distanceView;
	private TextView speedView;
	private TextView maxSpeedView;
	private TextView connectView;
	private LinearLayout mainView;
	
	
	/**
	 * Both sizes are 14, so the wheel adapters draw picked and unpicked rows at the same text
	 * size.
	 */
	private int maxTextSize = 14;
	private int minTextSize = 14;
	
	private PopupWindow popupWindow;
	
	private WheelView wvYear, wvMonth, wvDay;
	private CalendarTextAdapter mYearAdapter;
	private CalendarTextAdapter mMonthAdapter;
	private CalendarTextAdapter mDaydapter;
	
	private ArrayList<String> arry_years = new ArrayList<String>();
	private ArrayList<String> arry_months = new ArrayList<String>();
	private ArrayList<String> arry_days = new ArrayList<String>();
	
	/**
	 * These hold today's date, read once in initViews, with the month from 1 to 12. The getters
	 * return them, and setYear, calDays and the wheel setup use them to cap the picker at today.
	 */
	private int currentYear, currentMonth, currentDay;
	
	
	/**
	 * month is the last month the month wheel may reach (12, or this month in this year), and day
	 * is the number of days calDays computed for the chosen month.
	 */
	private int month, day;
	
	/**
	 * The picked values are kept as unpadded text, for example "3" for March, and only the confirm
	 * button pads them into a file name.
	 */
	private String selectYear, selectMonth, selectDay;
	/**
	 * The file name has the form yyyy-MM-dd. downLoadLocation splits it on "-" to build the URL,
	 * so it must keep exactly three dash-separated parts.
	 */
	private String locationFileName;
	
	/**
	 * parseLocation appends to this list on the worker thread, and addMarker and onPostExecute
	 * read it on the main thread. reFreshMarker clears it first so one day's points never mix with
	 * another day's.
	 */
	private List<LocationBean> latlngBeans = new ArrayList<LocationBean>();
	
	boolean googleserviceFlag = true;
	
	
	private Map<Integer, TraceOverlay> mOverlayList = new HashMap<Integer, TraceOverlay>();	
	private int mSequenceLineID = 1000;
	
	private boolean isMapCameraMove = false;
	
	/**
	 * The dialog exists only after an online refresh. onDestroy, the download failure branch and
	 * onPostExecute each dismiss it if it is showing.
	 */
	ProgressDialog parseDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jiluyi);
		// This gives today's date with zero padding, the same form the confirm button builds, so
		// the first load reads today's file.
		locationFileName = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
		initViews();
		
		mapView = (MapView) findViewById(R.id.jiluyi_map);
		// MapView needs the activity's onCreate forwarded before getMap is called, and the other
		// lifecycle overrides forward the rest.
		mapView.onCreate(savedInstanceState);
		if(aMap == null){
			aMap = mapView.getMap();
		}
		aMap.getUiSettings().setCompassEnabled(true);
		initLocationStyle();
		MyApplication.activityList.add(this);
		// Today's track starts loading as soon as the screen opens.
		reFreshMarker();
	}
	
	
	
	

	private void initViews(){
		mainView = (LinearLayout) findViewById(R.id.jiluyi_main);
		backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		
		titleView = (TextView) findViewById(R.id.title);
		refreshBtn = (Button) findViewById(R.id.refresh_location);
		distanceView = (TextView) findViewById(R.id.distance);
		// These zero placeholders stay until addMarker has at least two points to compute from.
		distanceView.setText(getResources().getString(R.string.day_distance)+": "+0+"km"+"("+0+"mi)");
		
 		speedView = (TextView) findViewById(R.id.speed);
 		speedView.setText(getResources().getString(R.string.day_speed)+": "+0+"km/h"+"("+0+"mph)");
		
		maxSpeedView = (TextView) findViewById(R.id.max_speed);
		connectView = (TextView) findViewById(R.id.time_text);
		connectView.setVisibility(View.GONE);
		
		maxSpeedView.setText(getResources().getString(R.string.max_speed)+": "+0+"km/h"+"("+0+"mph)");
		refreshBtn.setOnClickListener(this);
		connectView.setOnClickListener(this);
		
		Calendar canlendar = Calendar.getInstance();
		currentYear = canlendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 numbering the wheels and
		// calDays use.
		currentMonth = canlendar.get(Calendar.MONTH)+1;
		currentDay = canlendar.get(Calendar.DAY_OF_MONTH);
		selectMonth = currentMonth + "";
		selectDay = currentDay + "";
		selectYear = currentYear + "";
		// The title shows month and day without padding, for example "3-7".
		titleView.setText(selectMonth+"-"+selectDay);
		titleView.setOnClickListener(this);
		backView.setOnClickListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	@Override
	protected void onDestroy() {
		// Dismissing the dialog before the window goes away keeps Android from reporting a leaked
		// window.
		if(parseDialog!=null&&parseDialog.isShowing()){
			parseDialog.dismiss();
		}
		super.onDestroy();
		mapView.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_location:
			// A refresh loads whatever locationFileName holds now. Confirming a date in the popup
			// only changes that name, so the new day is drawn on the next refresh.
			reFreshMarker();
			break;
		case R.id.ret:
			onBackPressed();
			break;
		case R.id.title:
			// The popup and its wheels are rebuilt on every tap, starting from the picked year
			// and the current month and day.
			initPopWindow();
			popupWindow.setAnimationStyle(R.style.popupwindow_animation);
			popupWindow.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.btn_myinfo_cancel:
			popupWindow.dismiss();
			break;
		case R.id.btn_myinfo_sure:
			// Padding a single digit gives the two-digit form, so month 3 and day 7 become "03"
			// and "07". The name then matches the yyyy-MM-dd files written at startup.
			titleView.setText(selectMonth+"-"+selectDay);
			String month = selectMonth;
			if(month.length()<2){
				month = "0"+month;
			}
			String day = selectDay;
			if(day.length()<2){
				day = "0"+day;
			}
			locationFileName = selectYear+"-"+month+"-"+day;

			popupWindow.dismiss();
			break;
		}
	}
	
	private void reFreshMarker (){
		latlngBeans.clear();
		// Online, the file is downloaded over any local copy and then parsed. Offline, whatever
		// copy is already stored is parsed, with no dialog shown.
		if(DisPlayUtils.isNetworkAvailable(RecorderActivity.this)){
			parseDialog = new ProgressDialog(this);
			parseDialog.setMessage(getResources().getString(R.string.draw_lines));
			parseDialog.show();
			parseDialog.setCanceledOnTouchOutside(false);
			downLoadLocation(locationFileName);
		}else{
			showPreLocation(locationFileName);
		}
	}
	
	private void showPreLocation (String filePath){
		// Reading the file runs on an AsyncTask worker thread so the main thread is not blocked.
		new parseLocationTask().execute(filePath);
	}
	
	
	private void initPopWindow(){
		View timePickView = this.getLayoutInflater().inflate(R.layout.time_pick, null);
		// The popup spans the full width and wraps its height. Being focusable, it receives
		// touches and the back key while it is shown.
		popupWindow = new PopupWindow(timePickView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		TextView cancleView = (TextView) timePickView.findViewById(R.id.btn_myinfo_cancel);
		TextView sureView = (TextView) timePickView.findViewById(R.id.btn_myinfo_sure);
		cancleView.setOnClickListener(this);
		sureView.setOnClickListener(this);
		wvYear = (WheelView) timePickView.findViewById(R.id.wv_birth_year);
		wvMonth = (WheelView) timePickView.findViewById(R.id.wv_birth_month);
		wvDay = (WheelView) timePickView.findViewById(R.id.wv_birth_day);
		initWheelView();
	}
	
	private void initWheelView(){
		initYears();
		// setYear is called here for two things: its return value is the wheel index of
		// selectYear, and as a side effect it sets month. With today's year, month becomes the
		// current month.
		mYearAdapter = new CalendarTextAdapter(this, arry_years, setYear(Integer.parseInt(selectYear)), maxTextSize, minTextSize);
		wvYear.setVisibleItems(3);
		wvYear.setViewAdapter(mYearAdapter);
		wvYear.setCurrentItem(setYear(Integer.parseInt(selectYear)));
		initMonths(12);
		// setMonth(currentMonth) also runs calDays, which sets day. When selectYear is this year,
		// day becomes today's day, so initDays on the next line lists 1 up to today.
		mMonthAdapter = new CalendarTextAdapter(this, arry_months, setMonth(currentMonth) , maxTextSize, minTextSize);
		wvMonth.setVisibleItems(5);
		wvMonth.setViewAdapter(mMonthAdapter);
		wvMonth.setCurrentItem(currentMonth-1);
		initDays(day);
		mDaydapter = new CalendarTextAdapter(this, arry_days, currentDay-1, maxTextSize, minTextSize);
		wvDay.setVisibleItems(5);
		wvDay.setViewAdapter(mDaydapter);
		wvDay.setCurrentItem(currentDay-1);
		// A year change updates selectYear and, through setYear, the month limit. The day list is
		// refilled only when the month wheel moves.
		wvYear.addChangingListener(new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue, int newValue) {
						String currentText = (String) mYearAdapter.getItemText(wheel.getCurrentItem());
						// currentYear stays today's year; the picked one is selectYear.
						selectYear = currentText;
						setYear(Integer.parseInt(currentText));
					}
				});
		wvYear.addScrollingListener(new OnWheelScrollListener() {
					@Override
					public void onScrollingStarted(WheelView wheel) {
					}
					@Override
					public void onScrollingFinished(WheelView wheel) {
					}
				});
		// A month change recomputes day through setMonth and calDays, then refills arry_days with
		// 1 up to that count.
		wvMonth.addChangingListener(new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue, int newValue) {
						String currentText = (String) mMonthAdapter.getItemText(wheel.getCurrentItem());
						selectMonth = currentText;
						setMonth(Integer.parseInt(currentText));
						initDays(day);
					}
				});
		wvMonth.addScrollingListener(new OnWheelScrollListener() {
					@Override
					public void onScrollingStarted(WheelView wheel) {
					}
					@Override
					public void onScrollingFinished(WheelView wheel) {
					}
				});
		// A day change only records the text. Nothing is loaded until the confirm button copies
		// the selection into locationFileName.
		wvDay.addChangingListener(new OnWheelChangedListener() {
					@Override
					public void onChanged(WheelView wheel, int oldValue, int newValue) {
						String currentText = (String) mDaydapter.getItemText(wheel.getCurrentItem());
						selectDay = currentText;

					}
				});
		wvDay.addScrollingListener(new OnWheelScrollListener() {
					@Override
					public void onScrollingStarted(WheelView wheel) {
					}
					@Override
					public void onScrollingFinished(WheelView wheel) {
					}
				});
	}
	
	/**
	 * The list has getYear() minus 1989 entries, so the last wheel row is the current year.
	 */
	public void initYears() {
		arry_years.clear();
		// The range is 1990 to this year. setYear walks the same range, so its index must match
		// the wheel position.
		for (int i = 1990; i <= getYear(); i++) {
			arry_years.add(i+"");
		}
	}

	public void initMonths(int months) {
		arry_months.clear();
		for (int i = 1; i <= months; i++) {
			arry_months.add(i + "");
		}
	}

	public void initDays(int days) {
		arry_days.clear();
		for (int i = 1; i <= days; i++) {
			arry_days.add(i + "");
		}
	}

	public int getYear() {
		return currentYear;
	};

	public int getMonth() {
		return currentMonth;
	};

	public int getDay() {
		return currentDay;
	};
	
	/**
	 * Returns the year's index in 1990..this year, so 1995 gives 5; a later year gives the count.
	 * As a side effect it sets month to 12 for another year, or to the current month otherwise.
	 */
	public int setYear(int year) {
		
		int yearIndex = 0;
		if(year != getYear()){
			month = 12;
		}else{
			month = getMonth();
		}
		for (int i = 1990; i <= getYear(); i++) {
			if (i == year) {
				return yearIndex;
			}
			yearIndex++;
		}
		return yearIndex;
	}

	/**
	 * The loop stops before this.month, so a month below that limit returns month - 1, and any
	 * other month returns this.month - 1. With a limit of 12, month 5 counts up through i = 1 to 4
	 * and returns 4 when i reaches 5.
	 */
	public int setMonth(int month) {

		int monthIndex = 0;
		// calDays runs before the index search, so calling setMonth always leaves day set for
		// selectYear and the given month.
		calDays(Integer.parseInt(selectYear), month);
		for (int i = 1; i < this.month; i++) {
			if (month == i) {
				return monthIndex;
			}
			monthIndex++;
		}
		return monthIndex;
	}

	
	public void calDays(int year, int month) {
		boolean leayyear = false;
		// This is the Gregorian leap rule: 2000 is divisible by 400 and is a leap year, while 1900
		// is divisible by 100 but not 400 and is not.
		if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
			leayyear = true;
		} else {
			leayyear = false;
		}
		for (int i = 1; i <= 12; i++) {
			switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				day = 31;
				break;
			case 2:
				if (leayyear) {
					day = 29;
				} else {
					day = 28;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				day = 30;
				break;
			}
		}
		// For the current year and month, the count is cut to today's date, so the day wheel
		// offers no future days.
		if(year == getYear()&&month == getMonth()){
			day = getDay();
		}
		
	}

	
	private void drawLine(List<TraceLocation> mTraceList){
		LBSTraceClient mTraceClient = new LBSTraceClient(getApplicationContext());
		mTraceClient.queryProcessedTrace(mSequenceLineID, mTraceList, 1, 
				new TraceListener() {
					@Override
					public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {
						if (segments == null) {
							return;
						}
						
						if (mOverlayList.containsKey(lineID)) {
							TraceOverlay overlay = mOverlayList.get(lineID);
							//行驶中
							overlay.setTraceStatus(1);
							overlay.add(segments);
						}
					}
					@Override
					public void onRequestFailed(int lineID, String errorInfo) {
						Toast.makeText(RecorderActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFinished(int lineID, List<LatLng> linepoints, int distance, int waitingtime) {
						Toast.makeText(RecorderActivity.this, "onFinished",Toast.LENGTH_SHORT).show();
						if (mOverlayList.containsKey(lineID)) {
							TraceOverlay overlay = mOverlayList.get(lineID);
							//结束轨迹
							overlay.setTraceStatus(2);
							overlay.setDistance(distance);
							overlay.setWaitTime(waitingtime);
						}
					}
					});
	
	}
	// Draws start, speed-coloured and end markers and updates the day's statistics
	private void addMarker(List<LocationBean> beans,AMap map) {
		if(map!=null){
			// The map is cleared on every redraw, which removes the previous day's markers before
			// the new ones are added.
			map.moveCamera(CameraUpdateFactory.zoomTo(12));
			map.clear();
			MarkerOptions options = new MarkerOptions();
			double sumSpeed = 0.0;
			int count = 0;
			float sumDistance = 0;
			double hightestSpeed = 0.0;
			long time = 0;
			LatLng endPoint = null;
			// With fewer than two points, nothing is drawn, the statistics keep their earlier text
			// and no end marker is placed.
			if(beans.size()>1){
				for(int i = 0;i<beans.size();i++){
					long tempTime = beans.get(i).getTime();
					// The end point is the bean with the largest timestamp, not the last one in
					// the list.
					if(tempTime>time){
						time = tempTime;
						endPoint = beans.get(i).getLatlng();
					}
					double speed = beans.get(i).getSpeed();
					if(speed>hightestSpeed){
						hightestSpeed = speed;
					}
					// Only positive speeds count toward the average. Speeds of 0, 60 and 90 give
					// count 2 and an average of (60 + 90) / 2 = 75.
					if(speed>0.0){
						sumSpeed+= speed;
						count++;
					}
					if(i<beans.size()-1){
						LatLng startLatlng = beans.get(i).getLatlng();
						LatLng endLatlng = beans.get(i+1).getLatlng();
						double distance = LocationUtils.CalculationByDistance(startLatlng, endLatlng);
						// Only consecutive points whose computed distance is 150 or less add to
						// the total. Any larger step is left out of the sum.
						if(distance<=150){
							sumDistance+=distance;
						}
					}
					// The first bean gets the azure start marker and the close camera move. Every
					// later bean gets a speed-coloured dot: up to 80, above 80 to 100, above 100
					// to 120, and above 120.
					if(i == 0){
						options.position(beans.get(i).getLatlng())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
						.title(getResources().getString(R.string.start_point));
						map.addMarker(options);
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(beans.get(i).getLatlng() , 16));
					}else{
						if(speed<=80){
							options.position(beans.get(i).getLatlng())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.new_func_dot));
							map.addMarker(options);
						}else if(speed>80&&speed<=100){
							options.position(beans.get(i).getLatlng())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.new_func_blue));
							map.addMarker(options);
						}else if(speed>100&&speed<=120){
							options.position(beans.get(i).getLatlng())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.new_func_yellow));
							map.addMarker(options);
						}else{
							options.position(beans.get(i).getLatlng())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.new_func_red));
							map.addMarker(options);
						}
						
					}
				}
				// The casts to int cut off fractions, and 0.62 converts kilometres to miles. A
				// total of 12.9 shows as 12 km, and 12.9 × 0.62 = 7.998 shows as 7 miles.
				distanceView.setText(getResources().getString(R.string.day_distance)+": "+(int)(sumDistance)+"km"+"("+(int)(sumDistance*0.62)+"Miles)");
				// The average line changes only when at least one positive speed was seen, which
				// avoids dividing by zero.
				if(count>0){
					speedView.setText(getResources().getString(R.string.day_speed)+": "+(int)(sumSpeed/count)+"km/h"+"("+(int)(sumSpeed/count*0.62)+"mph)");
				}
				maxSpeedView.setText(getResources().getString(R.string.max_speed)+": "+(int)(hightestSpeed)+"km/h"+"("+(int)(hightestSpeed*0.62)+"mph)");
			}
			if(endPoint!=null){
				options.position(endPoint)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
				.title(getResources().getString(R.string.end_point));
				map.addMarker(options);
			}
		}
	}
	
	
	/**
	 * This runs on the worker thread, so the missing-file toast is posted back with runOnUiThread.
	 * Every line that passes EncoderData.checkUtils is split and parsed, and any line whose
	 * numbers fail to parse is skipped.
	 */
	private void parseLocation (String filePath){
		File file = new File(FileUtils.locationDir(RecorderActivity.this),filePath);
		if(!file.exists()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(RecorderActivity.this, getResources().getString(R.string.without_data), Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			FileInputStream fis = null;
			BufferedReader buffreader = null;
			try {
				fis = new FileInputStream(file);
				buffreader = new BufferedReader(new InputStreamReader(fis));
				String line = null;
				while( ( line = buffreader.readLine() ) != null ){
					if(EncoderData.checkUtils(line)){
						// time-lat-lng-speed; an empty field before a value marks it as negative
						String [] buff = line.split("-");
						// The field count tells where the empty fields fall. For example,
						// "t-30.1-120.2-55" has 4 fields. "t--30.1-120.2-55" has 5 fields with an
						// empty buff[1], so the latitude is negative. "t--30.1--120.2-55" has 6
						// fields, with the values at 2 and 4.
						if(buff.length==4){
							try{
								long time = Long.parseLong(buff[0].trim());
								LatLng latLng = new LatLng(Double.parseDouble(buff[1].trim()),Double.parseDouble(buff[2].trim()));
								double parseSpeed = Double.parseDouble(buff[3].trim());
								LocationBean bean = new LocationBean();
								bean.setTime(time);
								bean.setLatlng(latLng);
								bean.setSpeed(parseSpeed);
								latlngBeans.add(bean);
							}catch(Exception e){
								continue;
							}
							
						}else if(buff.length==5){
							try{
								long time = Long.parseLong(buff[0].trim());
								if(TextUtils.isEmpty(buff[1].trim())){
									LatLng latLng = new LatLng(-Double.parseDouble(buff[2].trim()),Double.parseDouble(buff[3].trim()));
									double parseSpeed = Double.parseDouble(buff[4].trim());
									LocationBean bean = new LocationBean();
									bean.setTime(time);
									bean.setLatlng(latLng);
									bean.setSpeed(parseSpeed);
									latlngBeans.add(bean);
								}else if(TextUtils.isEmpty(buff[2].trim())){
									LatLng latLng = new LatLng(Double.parseDouble(buff[1].trim()),-Double.parseDouble(buff[3].trim()));
									double parseSpeed = Double.parseDouble(buff[4].trim());
									LocationBean bean = new LocationBean();
									bean.setTime(time);
									bean.setLatlng(latLng);
									bean.setSpeed(parseSpeed);
									latlngBeans.add(bean);
								}
								
							}catch(Exception e){
								continue;
							}
							
						}else if(buff.length==6){
							try{
								long time = Long.parseLong(buff[0].trim());
								LatLng latLng = new LatLng(-Double.parseDouble(buff[2].trim()),-Double.parseDouble(buff[4].trim()));
								double parseSpeed = Double.parseDouble(buff[5].trim());
								LocationBean bean = new LocationBean();
								bean.setTime(time);
								bean.setLatlng(latLng);
								bean.setSpeed(parseSpeed);
								latlngBeans.add(bean);
							}catch(Exception e){
								continue;
							}
						}
					}
				}
				// The redraw message is sent only after the whole file is read without an
				// IOException. Until then, addMarker never sees a partly filled list.
				mHandler.sendEmptyMessage(1);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The input stream is closed first and then the reader that wraps it.
				try {
					fis.close();
					buffreader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public List<LatLng> traceLocationToMap(List<TraceLocation> trace) {
		List<LatLng> mapList = new ArrayList<LatLng>();
		for (TraceLocation location : trace) {
			LatLng temp = new LatLng(location.getLatitude(), location.getLongitude());
			mapList.add(temp);
		}
		return mapList;
	}
	
	private class parseLocationTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			// This runs on the main thread after the task ends. It closes the dialog and fits the
			// camera around every parsed point, with 30 pixels of padding.
			if(parseDialog!=null&&parseDialog.isShowing()){
				parseDialog.dismiss();
			}
			LatLngBounds.Builder boundsBuilder=new LatLngBounds.Builder();
			// With no points, the bounds builder is never used and the camera stays where it was.
			if(latlngBeans.size()>0){
				for(int i = 0;i<latlngBeans.size();i++){
					boundsBuilder.include(latlngBeans.get(i).getLatlng());
				}
				aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 30));
				isMapCameraMove = true;
			}
			super.onPostExecute(result);
			
		}

		@Override
		protected String doInBackground(String... params) {
			parseLocation(params[0]);
			return null;
		}
		
	}
	
	private void downLoadLocation(final String target){
		HttpUtils httpUtils = new HttpUtils();
		// The name "yyyy-MM-dd" splits into year, month and day. The file is fetched from
		// HttpUrls.LOCATIONFILE plus the id, then "/yyyy/MM/road_dd.txt".
		String[] parts = target.split("-");
		String targetUrl = HttpUrls.LOCATIONFILE+FileUtils.getCarTachId(RecorderActivity.this)+"/"+parts[0]+"/"+parts[1]+"/road_"+parts[2]+".txt";
		// The download is saved under the same name the offline branch reads, so an earlier
		// download can be shown later without a connection.
		File locationFile = new File(FileUtils.locationDir(RecorderActivity.this),target);
		httpUtils.download(targetUrl, locationFile.getAbsolutePath(), new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				new parseLocationTask().execute(target);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure, the dialog is closed and the message shown. The list stays empty, so
				// the map keeps its earlier markers.
				if(parseDialog!=null&&parseDialog.isShowing()){
					parseDialog.dismiss();
				}
				Toast.makeText(RecorderActivity.this, msg, Toast.LENGTH_SHORT).show();
				
			}
		});
	}
	
	private void initLocationStyle() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式
		// The device position is shown as a location dot on the same map as the recorded track.
		myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationEnabled(true);
	}
	
	/**
	 * The handler is created when the activity is constructed on the main thread, so addMarker
	 * runs there even though the message comes from the worker. Message code 1 is the only one it
	 * handles.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				addMarker(latlngBeans,aMap);
				break;

			default:
				break;
			}
		}
		
	};

	
}
