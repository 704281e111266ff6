/*
 * Shows stored test results for one test type as a list, with a row of filter options above it
 * that narrows the list by the option's label. The launching intent supplies a type name and an
 * integer flag. The flag picks which option layout is inflated into the icon container: six
 * options for 1 to 3, five for 4, four for 5, none otherwise. onCreate loads the unfiltered
 * results from the shared DBadapter instance and binds them through a new
 * HistoryDetailListAdapter. Each option tap in onClick resets its group, highlights the tapped
 * option, queries again and replaces the adapter.
 */
package com.melsalio.weimi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.weimi.adapter.HistoryDetailListAdapter;
import com.melsalio.weimi.base.WeiMiBaseActivity;
import com.melsalio.weimi.bean.ResultBean;
import com.melsalio.weimi.db.DBadapter;

/**
 * Implements View.OnClickListener itself, so one onClick dispatches the back label and every
 * option by view id.
 */
public class HistoryDetailActivity extends WeiMiBaseActivity implements
		View.OnClickListener {

	/**
	 * Container that receives the inflated option layout; it is assigned in findViewById(), not in
	 * onCreate.
	 */
	private LinearLayout relativeLayoutIcon;
	private TextView textBack;
	/**
	 * Result list; its adapter is replaced with a new one on every filter change rather than
	 * updated in place.
	 */
	private ListView listView1;
	private HistoryDetailListAdapter mHistoryDetailListAdapter;
	/**
	 * Result set currently bound to the list; each query overwrites it, so it always matches the
	 * adapter that was just set.
	 */
	private ResultBean mResultBean;
	/**
	 * Layout selector read from the intent extra "flag", which defaults to 0 when absent. For 1 to
	 * 3 the six-option layout is used, 4 gives the five-option layout, 5 the four-option layout,
	 * and any other value adds no options.
	 */
	private int flag;
	/**
	 * Test type name from the intent, passed to every database query: alone for the unfiltered
	 * list, or with an option label for a filtered one. A missing extra leaves this null, and it
	 * is passed on unchanged.
	 */
	private String type_name;

	// 第一组选项
	private LinearLayout linFaceOne;
	/**
	 * First-group views are looked up only when flag is 1 to 3; otherwise they stay null. Their
	 * onClick cases still cannot run, because no listener is attached to them.
	 */
	private ImageView imageViewFaceOne;
	private TextView textViewFaceOne;

	private LinearLayout linFaceTwo;
	private ImageView imageViewFaceTwo;
	private TextView textViewFaceTwo;

	private LinearLayout linFaceThree;
	private ImageView imageViewFaceThree;
	private TextView textViewFaceThree;

	private LinearLayout linFaceFour;
	private ImageView imageViewFaceFour;
	private TextView textViewFaceFour;

	private LinearLayout linFaceFive;
	private ImageView imageViewFaceFive;
	private TextView textViewFaceFive;

	private LinearLayout linFaceSix;
	private ImageView imageViewFaceSix;
	private TextView textViewFaceSix;

	// 第二组选项
	private LinearLayout linFace2One;
	/**
	 * Second-group views are looked up only when flag is 4 and are null otherwise.
	 */
	private ImageView imageViewFace2One;
	private TextView textViewFace2One;

	private LinearLayout linFace2Two;
	private ImageView imageViewFace2Two;
	private TextView textViewFace2Two;

	private LinearLayout linFace2Three;
	private ImageView imageViewFace2Three;
	private TextView textViewFace2Three;

	private LinearLayout linFace2Four;
	private ImageView imageViewFace2Four;
	private TextView textViewFace2Four;

	private LinearLayout linFace2Five;
	private ImageView imageViewFace2Five;
	private TextView textViewFace2Five;

	// 第三组选项
	private LinearLayout linFace3One;
	/**
	 * Third-group views are looked up only when flag is 5 and are null otherwise.
	 */
	private ImageView imageViewFace3One;
	private TextView textViewFace3One;

	private LinearLayout linFace3Two;
	private ImageView imageViewFace3Two;
	private TextView textViewFace3Two;

	private LinearLayout linFace3Three;
	private ImageView imageViewFace3Three;
	private TextView textViewFace3Three;

	private LinearLayout linFace3Four;
	private ImageView imageViewFace3Four;
	private TextView textViewFace3Four;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// relativeLayoutIcon and listView1 are assigned only in findViewById(). The code below
		// dereferences them, so they must already be set by the time super.onCreate returns.
		super.onCreate(savedInstanceState);
		flag = getIntent().getIntExtra("flag", 0);
		type_name = getIntent().getStringExtra("type_name");
		// Example: flag 2 takes this six-option branch. A missing extra gives 0, which matches
		// none of the three branches, so no option bar is added, yet the full list still loads
		// below.
		if (flag >= 1 && flag <= 3) {
			View view = getLayoutInflater().inflate(
					R.layout.history_field_one, null);
			// Inflated with a null parent, so the container's default layout params apply when
			// addView attaches it.
			relativeLayoutIcon.addView(view);

			linFaceOne = (LinearLayout) view.findViewById(R.id.linFaceOne);
			imageViewFaceOne = (ImageView) view
					.findViewById(R.id.imageViewFaceOne);
			textViewFaceOne = (TextView) view
					.findViewById(R.id.textViewFaceOne);

			// The first option starts with its pressed drawable, to match the unfiltered query
			// loaded at the end of onCreate.
			imageViewFaceOne.setBackgroundResource(R.drawable.all_pressed);

			linFaceTwo = (LinearLayout) view.findViewById(R.id.linFaceTwo);
			imageViewFaceTwo = (ImageView) view
					.findViewById(R.id.imageViewFaceTwo);
			textViewFaceTwo = (TextView) view
					.findViewById(R.id.textViewFaceTwo);

			linFaceThree = (LinearLayout) view.findViewById(R.id.linFaceThree);
			imageViewFaceThree = (ImageView) view
					.findViewById(R.id.imageViewFaceThree);
			textViewFaceThree = (TextView) view
					.findViewById(R.id.textViewFaceThree);

			linFaceFour = (LinearLayout) view.findViewById(R.id.linFaceFour);
			imageViewFaceFour = (ImageView) view
					.findViewById(R.id.imageViewFaceFour);
			textViewFaceFour = (TextView) view
					.findViewById(R.id.textViewFaceFour);

			linFaceFive = (LinearLayout) view.findViewById(R.id.linFaceFive);
			imageViewFaceFive = (ImageView) view
					.findViewById(R.id.imageViewFaceFive);
			textViewFaceFive = (TextView) view
					.findViewById(R.id.textViewFaceFive);

			linFaceSix = (LinearLayout) view.findViewById(R.id.linFaceSix);
			imageViewFaceSix = (ImageView) view
					.findViewById(R.id.imageViewFaceSix);
			textViewFaceSix = (TextView) view
					.findViewById(R.id.textViewFaceSix);

			// Only the options of the inflated group get listeners, which keeps onClick away from
			// fields of groups that were never looked up.
			linFaceOne.setOnClickListener(this);
			linFaceTwo.setOnClickListener(this);
			linFaceThree.setOnClickListener(this);
			linFaceFour.setOnClickListener(this);
			linFaceFive.setOnClickListener(this);
			linFaceSix.setOnClickListener(this);
		} else if (flag == 4) {
			View view = getLayoutInflater().inflate(
					R.layout.history_field_two, null);
			relativeLayoutIcon.addView(view);

			linFace2One = (LinearLayout) view.findViewById(R.id.linFace2One);
			imageViewFace2One = (ImageView) view
					.findViewById(R.id.imageViewFace2One);
			textViewFace2One = (TextView) view
					.findViewById(R.id.textViewFace2One);

			imageViewFace2One.setBackgroundResource(R.drawable.all_pressed);

			linFace2Two = (LinearLayout) view.findViewById(R.id.linFace2Two);
			imageViewFace2Two = (ImageView) view
					.findViewById(R.id.imageViewFace2Two);
			textViewFace2Two = (TextView) view
					.findViewById(R.id.textViewFace2Two);

			linFace2Three = (LinearLayout) view
					.findViewById(R.id.linFace2Three);
			imageViewFace2Three = (ImageView) view
					.findViewById(R.id.imageViewFace2Three);
			textViewFace2Three = (TextView) view
					.findViewById(R.id.textViewFace2Three);

			linFace2Four = (LinearLayout) view.findViewById(R.id.linFace2Four);
			imageViewFace2Four = (ImageView) view
					.findViewById(R.id.imageViewFace2Four);
			textViewFace2Four = (TextView) view
					.findViewById(R.id.textViewFace2Four);

			linFace2Five = (LinearLayout) view.findViewById(R.id.linFace2Five);
			imageViewFace2Five = (ImageView) view
					.findViewById(R.id.imageViewFace2Five);
			textViewFace2Five = (TextView) view
					.findViewById(R.id.textViewFace2Five);

			linFace2One.setOnClickListener(this);
			linFace2Two.setOnClickListener(this);
			linFace2Three.setOnClickListener(this);
			linFace2Four.setOnClickListener(this);
			linFace2Five.setOnClickListener(this);
		} else if (flag == 5) {
			View view = getLayoutInflater().inflate(
					R.layout.history_field_three, null);
			relativeLayoutIcon.addView(view);

			linFace3One = (LinearLayout) view.findViewById(R.id.linFace3One);
			imageViewFace3One = (ImageView) view
					.findViewById(R.id.imageViewFace3One);
			textViewFace3One = (TextView) view
					.findViewById(R.id.textViewFace2One);

			imageViewFace3One.setBackgroundResource(R.drawable.all_pressed);

			linFace3Two = (LinearLayout) view.findViewById(R.id.linFace3Two);
			imageViewFace3Two = (ImageView) view
					.findViewById(R.id.imageViewFace3Two);
			textViewFace3Two = (TextView) view
					.findViewById(R.id.textViewFace3Two);

			linFace3Three = (LinearLayout) view
					.findViewById(R.id.linFace3Three);
			imageViewFace3Three = (ImageView) view
					.findViewById(R.id.imageViewFace3Three);
			textViewFace3Three = (TextView) view
					.findViewById(R.id.textViewFace3Three);

			linFace3Four = (LinearLayout) view.findViewById(R.id.linFace3Four);
			imageViewFace3Four = (ImageView) view
					.findViewById(R.id.imageViewFace3Four);
			textViewFace3Four = (TextView) view
					.findViewById(R.id.textViewFace3Four);

			linFace3One.setOnClickListener(this);
			linFace3Two.setOnClickListener(this);
			linFace3Three.setOnClickListener(this);
			linFace3Four.setOnClickListener(this);
		}
		// Initial load applies no option filter: every stored result for type_name, as the
		// highlighted first option implies.
		mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name);
		mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
				mResultBean);
		listView1.setAdapter(mHistoryDetailListAdapter);
	}

	@Override
	public void setContentLayout() {
		// This layout must contain relativeLayoutIcon, textBack and listView1, because
		// findViewById() casts each of them to a fixed widget type.
		setContentView(R.layout.activity_history_detail);
	}

	@Override
	public void findViewById() {
		relativeLayoutIcon = (LinearLayout) findViewById(R.id.relativeLayoutIcon);
		textBack = (TextView) findViewById(R.id.textBack);
		listView1 = (ListView) findViewById(R.id.listView1);

		// The back label shares this activity's onClick, where it only finishes the screen.
		textBack.setOnClickListener(this);
	}

	@Override
	public void getDataFromServer() {
	}

	@Override
	public void onClick(View v) {
		// Every option case runs the same steps in this order: reset the whole group to its normal
		// drawables, mark the tapped icon and label selected, set the pressed drawable, then query
		// and rebind. The reset has to come first, because it replaces every background in the
		// group. Doing it afterwards would wipe out the new highlight.
		int viewid = v.getId();
		switch (viewid) {
		case R.id.textBack:
			finish();
			break;

		// First-group "all" option: queries with the type name only, so every result of type_name
		// is listed again.
		case R.id.linFaceOne:
			setFace1Default();
			imageViewFaceOne.setSelected(true);
			textViewFaceOne.setSelected(true);
			imageViewFaceOne.setBackgroundResource(R.drawable.all_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name);
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Filtered option: the visible label text, trimmed, is the second query argument. Editing
		// that label in the layout therefore changes which results match. For example, a label of
		// " X " queries with "X".
		case R.id.linFaceTwo:
			setFace1Default();
			imageViewFaceTwo.setSelected(true);
			textViewFaceTwo.setSelected(true);
			imageViewFaceTwo
					.setBackgroundResource(R.drawable.history_hand_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFaceTwo.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Same filtered pattern as the previous case, using the third option's label and pressed
		// drawable.
		case R.id.linFaceThree:
			setFace1Default();
			imageViewFaceThree.setSelected(true);
			textViewFaceThree.setSelected(true);
			imageViewFaceThree
					.setBackgroundResource(R.drawable.history_jiehued_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFaceThree.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		case R.id.linFaceFour:
			setFace1Default();
			imageViewFaceFour.setSelected(true);
			textViewFaceFour.setSelected(true);
			imageViewFaceFour
					.setBackgroundResource(R.drawable.history_hufued_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFaceFour.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Same filtered pattern, with the fifth option's label and pressed drawable.
		case R.id.linFaceFive:
			setFace1Default();
			imageViewFaceFive.setSelected(true);
			textViewFaceFive.setSelected(true);
			imageViewFaceFive
					.setBackgroundResource(R.drawable.history_mo_qian_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFaceFive.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		case R.id.linFaceSix:
			setFace1Default();
			imageViewFaceSix.setSelected(true);
			textViewFaceSix.setSelected(true);
			imageViewFaceSix
					.setBackgroundResource(R.drawable.history_mo_hou_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFaceSix.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Third-group "all" option: resets through setFace3Default and reloads the unfiltered list
		// for type_name.
		case R.id.linFace3One:
			setFace3Default();
			imageViewFace3One.setSelected(true);
			textViewFace3One.setSelected(true);
			imageViewFace3One.setBackgroundResource(R.drawable.all_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name);
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Third-group filtered option; only setFace3Default runs, so the other groups' views,
		// which are null in this layout, are never touched.
		case R.id.linFace3Two:
			setFace3Default();
			imageViewFace3Two.setSelected(true);
			textViewFace3Two.setSelected(true);
			imageViewFace3Two.setBackgroundResource(R.drawable.icon_body_one_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFace3Two.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		case R.id.linFace3Three:
			setFace3Default();
			imageViewFace3Three.setSelected(true);
			textViewFace3Three.setSelected(true);
			imageViewFace3Three
					.setBackgroundResource(R.drawable.icon_body_two_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFace3Three.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		case R.id.linFace3Four:
			setFace3Default();
			imageViewFace3Four.setSelected(true);
			textViewFace3Four.setSelected(true);
			imageViewFace3Four
					.setBackgroundResource(R.drawable.icon_body_three_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFace3Four.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Second-group "all" option: resets through setFace2Default and reloads every result for
		// type_name.
		case R.id.linFace2One:
			setFace2Default();
			imageViewFace2One.setSelected(true);
			textViewFace2One.setSelected(true);
			imageViewFace2One.setBackgroundResource(R.drawable.all_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name);
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Second-group filtered option: queries with the trimmed label text of this option and
		// swaps in a new adapter.
		case R.id.linFace2Two:
			setFace2Default();
			imageViewFace2Two.setSelected(true);
			textViewFace2Two.setSelected(true);
			imageViewFace2Two.setBackgroundResource(R.drawable.history_shouxin_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFace2Two.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		case R.id.linFace2Three:
			setFace2Default();
			imageViewFace2Three.setSelected(true);
			textViewFace2Three.setSelected(true);
			imageViewFace2Three
					.setBackgroundResource(R.drawable.history_shoubei_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFace2Three.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		case R.id.linFace2Four:
			setFace2Default();
			imageViewFace2Four.setSelected(true);
			textViewFace2Four.setSelected(true);
			imageViewFace2Four
					.setBackgroundResource(R.drawable.history_hushouxined_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFace2Four.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;
		// Last option of the second group; each click queries the database again rather than
		// reusing an earlier result.
		case R.id.linFace2Five:
			setFace2Default();
			imageViewFace2Five.setSelected(true);
			textViewFace2Five.setSelected(true);
			imageViewFace2Five
					.setBackgroundResource(R.drawable.history_hushoubeied_pressed);
			mResultBean = DBadapter.getInstance(this).getALLTestResult(type_name,
					textViewFace2Five.getText().toString().trim());
			mHistoryDetailListAdapter = new HistoryDetailListAdapter(this,
					mResultBean);
			listView1.setAdapter(mHistoryDetailListAdapter);
			break;

		// Ids with no case here, such as views inside list rows, are ignored.
		default:
			break;
		}
	}

	/** 第一组选项的初始状态 */
	private void setFace1Default() {
		// Runs before each first-group selection. It sets all six icons back to their normal
		// drawables and clears each label's selected state, so only the newly tapped option shows
		// as chosen. It dereferences all six views, so it needs the layout for flag 1 to 3 to have
		// been inflated.
		imageViewFaceOne.setBackgroundResource(R.drawable.all_nor);
		textViewFaceOne.setSelected(false);
		imageViewFaceTwo.setBackgroundResource(R.drawable.history_hand_nor);
		textViewFaceTwo.setSelected(false);
		imageViewFaceThree.setBackgroundResource(R.drawable.history_jiehued_nor);
		textViewFaceThree.setSelected(false);
		imageViewFaceFour.setBackgroundResource(R.drawable.history_hufued_nor);
		textViewFaceFour.setSelected(false);
		imageViewFaceFive.setBackgroundResource(R.drawable.history_mo_qian_nor);
		textViewFaceFive.setSelected(false);
		imageViewFaceSix.setBackgroundResource(R.drawable.history_mo_hou_nor);
		textViewFaceSix.setSelected(false);
	}

	/** 第二组选项的初始状态 */
	private void setFace2Default() {
		// Runs before each second-group selection. It restores the five normal drawables and
		// clears the labels' selected state, and it needs the layout inflated for flag 4.
		imageViewFace2One.setBackgroundResource(R.drawable.all_nor);
		textViewFace2One.setSelected(false);
		imageViewFace2Two.setBackgroundResource(R.drawable.history_shouxin_nor);
		textViewFace2Two.setSelected(false);
		imageViewFace2Three.setBackgroundResource(R.drawable.history_shoubei_nor);
		textViewFace2Three.setSelected(false);
		imageViewFace2Four.setBackgroundResource(R.drawable.history_hushouxined_nor);
		textViewFace2Four.setSelected(false);
		imageViewFace2Five.setBackgroundResource(R.drawable.history_hushoubeied_nor);
		textViewFace2Five.setSelected(false);
	}

	/** 第三组选项的初始状态 */
	private void setFace3Default() {
		// Runs before each third-group selection. It restores the four normal drawables and clears
		// the labels' selected state, and it needs the layout inflated for flag 5.
		imageViewFace3One.setBackgroundResource(R.drawable.all_nor);
		textViewFace3One.setSelected(false);
		imageViewFace3Two.setBackgroundResource(R.drawable.icon_body_one);
		textViewFace3Two.setSelected(false);
		imageViewFace3Three.setBackgroundResource(R.drawable.icon_body_two);
		textViewFace3Three.setSelected(false);
		imageViewFace3Four.setBackgroundResource(R.drawable.icon_body_three);
		textViewFace3Four.setSelected(false);
	}

}
