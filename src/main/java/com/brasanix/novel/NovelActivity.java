/*
 * Shows novel categories as a horizontal tab strip above a ViewPager that holds one NovelFragment
 * per category. onCreate attaches an empty pager adapter and calls getCateGoryList, which either
 * posts to novel_category on a worker thread or, when offline, rebuilds from the cached
 * "novel_json". On the UI thread, mBaseHandler caches and parses the JSON, and createViewPager
 * then creates the fragment array, refreshes the adapter and builds the GridView tabs. Tab taps
 * and page swipes share typeItemPosition and isCategorySelect to keep the highlight, the strip
 * scroll and the current page in step. Each fragment loads its novels only when it is shown while
 * still empty.
 */
package com.brasanix.novel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribevio.R;
import com.brasanix.DfineAction;
import com.brasanix.movie.Category;
import com.brasanix.movie.CategoryObj;
import com.keepc.base.KcApplication;
import com.keepc.base.KcMd5;
import com.keepc.base.KcNetWorkTools;
import com.keepc.base.KcUserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NovelActivity extends FragmentActivity {

	/**
	 * This message code marks a category list result posted by the worker thread.
	 */
	private static final int NOVEL_CATEGORY_LIST = 3333;

	private Context mContext;
	private String mAccount;

	private TextView titleText;

	private NovelPagerAdapter novelPagerAdapter;
	private ArrayList<CategoryObj> novelCategoryList = new ArrayList<CategoryObj>();

	private CustomAdapter categoryAdapter;

	public DisplayMetrics metric;

	/**
	 * typeID holds the cid of the last tapped tab. typeItemPosition is the page index shared
	 * between the pager listener and the tab click handler.
	 */
	private int typeID;
	private int typeItemPosition;

	/**
	 * This flag is set to true by a tab tap so the page-idle handler skips restyling, and it is
	 * cleared by onPageSelected.
	 */
	private boolean isCategorySelect = false;

	private ViewPager mViewPager;
	private GridView category;

	private HorizontalScrollView horizontalScrollView;
	/**
	 * fragments stays null until categories arrive, so until then the adapter reports zero pages.
	 */
	private NovelFragment[] fragments = null;
	private ArrayList<Fragment> fragmentLists = new ArrayList<Fragment>();

	ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {
		// index stays -1 until the first page selection, so idle events before any swipe are
		// ignored.
		int index = -1;

		@Override
		public void onPageSelected(int position) {
			index = position;
			isCategorySelect = false;
			selectTab(position);

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Once scrolling settles, the reported position equals the settled page, and the idle
			// handler below uses it.
			typeItemPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (isCategorySelect || index == -1) {
				return;
			}

			// Tabs are restyled and data is loaded only when the scroll comes to rest, not at
			// every intermediate state.
			if (state != ViewPager.SCROLL_STATE_IDLE) {
				return;
			}

			for (int i = 0; i < novelCategoryList.size(); i++) {
				TextView categoryTitle = (TextView) category.getChildAt(i);
				categoryTitle.setBackgroundDrawable(null);
				categoryTitle.setTextColor(0xff151515);
				categoryTitle.setTextSize(15);
			}
			TextView categoryTitle = (TextView) category
					.getChildAt(typeItemPosition);
			categoryTitle.setTextColor(getResources().getColor(
					R.color.LoginBgColor));
			categoryTitle.setTextSize(17);

			// This is a lazy load: page 0 of the category is fetched only while its fragment has
			// no data, so swiping back to a loaded page does not fetch again.
			if (fragments[typeItemPosition].getDataSize() == 0) {
				fragments[typeItemPosition].getCategoryNovelData(mContext,
						novelCategoryList.get(typeItemPosition).cateGory_id, 0);
			}
		}
	};

	/**
	 * The handler is created with the activity on the main thread, so worker threads post results
	 * here and the UI work runs on that thread.
	 */
	Handler mBaseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = null;
			if (msg.what == NOVEL_CATEGORY_LIST) {
				result = (String) msg.obj;
				// An empty result leaves the current list and pager untouched. This can happen
				// when a request fails and no cache exists.
				if (TextUtils.isEmpty(result)) {
					// 没有获取到小说类别数据
					return;
				}
				// The raw JSON is cached before parsing so that offline starts can rebuild the
				// tabs.
				KcUserConfig.setData(mContext, "novel_json", result);
				novelCategoryList = NovelsResolveCenter
						.resolveNovelCategory(result);

				createViewPager();
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cb_novel_activity);
		// The application context is used for config and network calls made from worker threads.
		mContext = this.getApplicationContext();

		titleText = (TextView) findViewById(R.id.sys_title_txt);
		titleText.setText("小说");

		mAccount = KcUserConfig.getDataString(mContext,
				"PREFS_ID_OF_KC");

		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		mViewPager = (ViewPager) findViewById(R.id.novel_viewpager);
		novelPagerAdapter = new NovelPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(novelPagerAdapter);
		mViewPager.setOnPageChangeListener(viewPageChangeListener);
		mViewPager.setCurrentItem(0);

		// This call must come after setAdapter, because createViewPager calls notifyDataSetChanged
		// on novelPagerAdapter.
		getCateGoryList();
		KcApplication.getInstance().addActivity(this);
	}

	private void createViewPager() {
		// There is one fragment per category, and its index matches both novelCategoryList and the
		// tab position.
		fragments = new NovelFragment[novelCategoryList.size()];

		for (int i = 0; i < novelCategoryList.size(); i++) {
			fragments[i] = new NovelFragment();
		}
		novelPagerAdapter.notifyDataSetChanged();
		// The tabs are built after the adapter is notified, so fragments already exist when
		// fragments[0] starts loading.
		initScrollCategory();
	}

	private void selectTab(int tab_postion) {
		for (int i = 0; i < category.getChildCount(); i++) {
			View checkView = category.getChildAt(tab_postion);
			int width = checkView.getMeasuredWidth();
			int left = checkView.getLeft();
			// This centres the chosen tab. For example, left 400, width 180 and screen 1080 give
			// 400 + 90 - 540 = -50, and HorizontalScrollView clamps that to the start.
			int scrollX = left + width / 2 - metric.widthPixels / 2;
			// 将选中的类别滚动到屏幕中间
			horizontalScrollView.smoothScrollTo(scrollX, 0);
		}
	}

	private class NovelPagerAdapter extends FragmentPagerAdapter {
		public NovelPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return (fragments == null ? null : fragments[position]);
		}

		@Override
		public int getCount() {
			return (fragments == null ? 0 : fragments.length);
		}

	}

	private void getCateGoryList() {
		// Offline, the pager is built synchronously from the cache. With no cache, no tabs are
		// shown.
		boolean netIsOk = KcNetWorkTools.isNetworkAvailable(mContext);
		if (!netIsOk) {
			String jsonStr = KcUserConfig.getDataString(mContext, "novel_json");
			if (!TextUtils.isEmpty(jsonStr)) {
				novelCategoryList = NovelsResolveCenter
						.resolveNovelCategory(jsonStr);
				createViewPager();
			}
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				String url = DfineAction.uri_prefix + "/novel_category";
				// The brand is fixed, and the sign is the MD5 of the brand followed by the key.
				url += "?brandid=" + "dhbao";
				String signStr = "dhbao" + "YOUR_SIGN_KEY";
				url += "&sign=" + KcMd5.md5(signStr);

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(url);

				try {
					// A non-200 response posts nothing, so no tabs appear. Exceptions fall through
					// to the cached JSON instead.
					HttpResponse response = httpClient.execute(request);
					int resultCode = response.getStatusLine().getStatusCode();
					if (resultCode == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(
								response.getEntity(), "utf-8");
						Message message = new Message();
						message.what = NOVEL_CATEGORY_LIST;
						message.obj = result;
						mBaseHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败时用缓存的类别
					mBaseHandler.obtainMessage(NOVEL_CATEGORY_LIST, KcUserConfig.getDataString(mContext, "novel_json")).sendToTarget();
				} finally {
					// This per-request client is shut down in every case to release its
					// connections.
					httpClient.getConnectionManager().shutdown();
				}

			}
		}).start();
	}

	private void initScrollCategory() {
		// Each row maps "category_title", the key listed in the adapter's from array, to a
		// Category built from the cid and title.
		List<HashMap<String, Category>> data = new ArrayList<HashMap<String, Category>>();
		for (int i = 0; i < novelCategoryList.size(); i++) {
			int cid = novelCategoryList.get(i).cateGory_id;
			String title = novelCategoryList.get(i).cateGory_title;
			Category cate = new Category(cid, title);
			HashMap<String, Category> map = new HashMap<String, Category>();
			map.put("category_title", cate);
			data.add(map);
		}

		LinearLayout categoryList = (LinearLayout) findViewById(R.id.category_layout_one);
		initCategoryView(data, categoryList);

		// 加载第一个类别的小说
		if (fragments != null && fragments.length > 0) {
			Log.i("NovelActivity", "uiteuitoeu");
			fragments[0].getCategoryNovelData(mContext, novelCategoryList.get(0).cateGory_id, 0);
		}
	}

	private void initCategoryView(final List<HashMap<String, Category>> data,
			LinearLayout categoryList) {

		// 通过自定义的SimpleAdapter适配器填充数据
		categoryAdapter = new CustomAdapter(NovelActivity.this, data,
				R.layout.category_title, new String[] { "category_title" },
				new int[] { R.id.category_title });

		category = new GridView(this);
		// The integer division happens first: 1080 / 12 * 2 = 180 px, so about six tabs span one
		// screen width.
		int mColumnWidth = metric.widthPixels / 12 * 2;
		category.setColumnWidth(mColumnWidth); // 设置列表项宽
		category.setNumColumns(GridView.AUTO_FIT); // 列数自适应
		category.setGravity(Gravity.CENTER);
		category.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The grid width is the column width times the number of categories, which keeps all tabs
		// in a single row inside the scroll view. For example, 10 categories at 180 px give 1800
		// px.
		int width = mColumnWidth * data.size();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		category.setLayoutParams(params);

		category.setAdapter(categoryAdapter);
		categoryList.addView(category);
		// 设置点击事件
		category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// Every tab is reset to the plain style first, then only the tapped one is
				// highlighted.
				for (int i = 0; i < parentView.getChildCount(); i++) {
					TextView categoryTitle = (TextView) parentView
							.getChildAt(i);
					categoryTitle.setBackgroundDrawable(null);
					categoryTitle.setTextColor(0xff151515);
					categoryTitle.setTextSize(15);
				}
				TextView categoryTitle = (TextView) parentView
						.getChildAt(position);
				categoryTitle.setTextColor(getResources().getColor(
						R.color.LoginBgColor));
				categoryTitle.setTextSize(17);
				HashMap<String, Category> item = data.get(position);
				Category category = item.get("category_title");
				typeID = category.getCid();

				// Setting this flag tells the idle callback not to restyle tabs over the tap's
				// highlight.
				isCategorySelect = true;
				if (typeItemPosition != position) {
					// Detaching the listener keeps onPageSelected from running for this
					// programmatic page change, so isCategorySelect stays true and selectTab is
					// not called.
					mViewPager.setOnPageChangeListener(null);
					mViewPager.setCurrentItem(position);
					if (fragments[position].getDataSize() == 0) {
						fragments[position].getCategoryNovelData(mContext,
								typeID, 0);
					}
					mViewPager.setOnPageChangeListener(viewPageChangeListener);
					// typeItemPosition is updated by hand because the listener was detached while
					// the page changed.
					typeItemPosition = position;
				}
			}
		});

		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.category_scrollview_one);
	}

	public class CustomAdapter extends SimpleAdapter {

		public CustomAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// When the list is first built, row 0 is highlighted by default, and every other row
			// gets the plain text size.
			if (position == 0) {
				// 默认突出显示第一项
				TextView categoryTitle = (TextView) v;
				categoryTitle.setTextColor(getResources().getColor(
						R.color.LoginBgColor));
				categoryTitle.setTextSize(17);
			} else {
				((TextView) v).setTextSize(15);
			}
			return v;
		}
	}

	public void getCategoryMovies(final int typeId) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = DfineAction.uri_prefix + "/novel_search";
				url += "?brandid=" + "dhbao";
				url += "&uid=" + (mAccount == null ? "" : mAccount);
				// A typeId of 0 sends an empty cat_id parameter.
				url += "&cat_id=" + (typeId == 0 ? "" : typeId);

				String signStr = "dhbao" + mAccount + "YOUR_SIGN_KEY";
				url += "&sign=" + KcMd5.md5(signStr);

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(url);

				try {
					HttpResponse response = httpClient.execute(request);
					int resultCode = response.getStatusLine().getStatusCode();
					if (resultCode == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(
								response.getEntity(), "utf-8");
						Message message = new Message();
						message.what = 444;
						message.obj = result;
						mBaseHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}

			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isExit = false;
		// The back key exits the whole app through KcApplication instead of only finishing this
		// screen, and the event is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 返回键
			KcApplication.getInstance().exit();
			isExit = true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The result is rounded to the nearest dp. For example, 301 px at density 2.0 gives 150.5
		// + 0.5 = 151.
		return (int) (pxValue / scale + 0.5f);
	}
}
