/*
 * Lets the user build a package of five slots, which start as empty placeholders (id "0", price
 * "0"). fillItems rebuilds the lay_main row from the adapter, giving each slot a fifth of the
 * measured width. It then calls calculatePrice, which sums the prices and enables the accept
 * control only when no slot is empty. Tapping a slot opens CeptenAlMakeOwnProducts with request
 * code 1, and onActivityResult puts the returned item into that slot and refills. Accept joins the
 * slots as "id,price_id" pairs separated by ":" and sends them with the total to SepetOut.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;

import tr.brirovex.classes.CeptenAlMakeOwnItem;
import tr.brirovex.extras.TransparentProgressDialog;

public class CeptenAlMakeOwn extends Activity
{
	private lazy adapter;
	public ArrayList<CeptenAlMakeOwnItem> results;
	
	private TransparentProgressDialog pd;
	
	Activity m_activity;
	
	/**
	 * calculatePrice adds to this field, so fillItems resets it first.
	 */
	double total_amount = 0;
	
	String baslik;
	
	TextView tv_package_total;
	
	// ekrandamki lay_main icin
	int width = 0;
	LinearLayout lay_main;
	
	LinearLayout lay_accept;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    m_activity = this;
	    
	    Bundle extras = getIntent().getExtras();
	    baslik = extras.getString("title");
	    
	    pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
	   
		setContentView(R.layout._z_cepten_al_make_own);
		
		ViewStub stub = (ViewStub) findViewById(R.id.lay_stub);
	    stub.setLayoutResource(R.layout._b_top_img_txt_emp);
	    stub.inflate();
		
		TextView tv_baslik = (TextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);
		tv_baslik.setTextColor(getResources().getColor(R.color.a_white11));
		
		LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		ImageView img_left = (ImageView) findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_prew);
		
		lay_main = (LinearLayout) findViewById(R.id.lay_main);
		
		ViewTreeObserver vto = lay_main.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        { 
			public void onGlobalLayout() 
			{	 
			    // The listener removes itself first so it runs only once; later layout passes
			    // would otherwise rebuild the row again.
			    lay_main.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    
			    // Slots get width / 5 with integer division, so 1080 px gives 216 px each.
			    width = lay_main.getMeasuredWidth();
			    
			    fillItems();
			}
		});
		
        lay_accept = (LinearLayout) findViewById(R.id.lay_accept);
        lay_accept.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String make_own = "";
				
				// For example, slots with ids 12 and 7 and price ids 3 and 4 give "12,3:7,4".
				for (int i = 0; i < results.size(); i++)
				{
					if (i == 0)
						make_own = results.get(i).getId() + "," + results.get(i).getPrice_id();
					else
						make_own += ":" + results.get(i).getId() + "," + results.get(i).getPrice_id();
				}
				
				Intent intent = new Intent(m_activity, SepetOut.class);
    			intent.putExtra("address", "");
    			intent.putExtra("order_total_item_count", "1");
    			// The total is sent as the plain string form of a double, for example "12.5".
    			intent.putExtra("order_total_payment_amount", "" + total_amount);
    			intent.putExtra("make_own", make_own);
                startActivity(intent);
			}
		});
        
        results = new ArrayList<CeptenAlMakeOwnItem>();
        
        // One placeholder instance fills all five slots. Slots are later replaced through set and
        // never changed in place.
        CeptenAlMakeOwnItem boslik = new CeptenAlMakeOwnItem("0", "", "", "", "0", "", "");
        
        for (int i = 0; i < 5; i++)
        	results.add(boslik);
        
        adapter = new lazy();
        
        total_amount = 0;
        
        tv_package_total = (TextView) findViewById(R.id.tv_package_total);
        
        // Delayed so the layout listener has likely set width. While width is 0, every slot is
        // given zero width until the layout listener fills them again.
        new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				fillItems();
			}
		}, 250);
	}
	
	
	/**
	 * The layout listener is registered before the adapter exists, but it only fires after
	 * onCreate returns, when adapter and results are set. Passing a null convertView makes every
	 * slot inflate a fresh view.
	 */
	private void fillItems()
	{
		total_amount = 0;
		
		lay_main.removeAllViews();
		
		for (int i = 0, length = adapter.getCount(); i < length; i++)
    	{
			View item = adapter.getView(i, null, null);
			item.setLayoutParams(new LinearLayout.LayoutParams(width / 5, LinearLayout.LayoutParams.MATCH_PARENT)); 
			lay_main.addView(item);
    	}
	
		calculatePrice();
	}
	
	
	private void calculatePrice()
	{
		boolean enable_button = true;
		
		for (int i = 0; i < results.size(); i++)
        {
        	// The "0" price of a placeholder adds nothing; a non-numeric price throws
        	// NumberFormatException.
        	total_amount += Double.parseDouble(results.get(i).getPrice());
        	
        	// Any slot still holding id "0" keeps the accept control disabled.
        	if (results.get(i).getId().contentEquals("0"))
        		enable_button = false;
        }
		

    	tv_package_total.setText(Html.fromHtml(getString(R.string.s_package_price, 
				APP.formatFigureTwoPlaces(total_amount))));
    	
    	if (enable_button)
    	{
    		lay_accept.setEnabled(true);
    		lay_accept.setAlpha(1);
    	}
    	else
    	{
    		lay_accept.setEnabled(false);
    		lay_accept.setAlpha((float) 0.5);
    	}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				CeptenAlMakeOwnItem gelen_item = (CeptenAlMakeOwnItem) data.getSerializableExtra("item");
				// If the extra is missing, the position defaults to slot 0.
				int coming_position = data.getIntExtra("coming_position", 0);
				
				// The returned position must lie within 0 to 4, the five slots.
				results.set(coming_position, gelen_item);
				
				fillItems();
			}
		}
	}

	
	public class lazy extends BaseAdapter 
	{
		private LayoutInflater inflater = null;

		
		public lazy() 
		{
			inflater = LayoutInflater.from(m_activity);
		}

		
		@Override
		public int getCount() 
		{
			return results.size();
		}


		@Override
		public CeptenAlMakeOwnItem getItem(int arg0) 
		{
			return results.get(arg0);
		}


		@Override
		public long getItemId(int arg0) 
		{
			return arg0;
		}

		
		public View getView(final int position, View vi, ViewGroup parent) 
		{
			final CeptenAlMakeOwnItem item = results.get(position);
			
			View view = vi;
			ViewHolder holder;
		 	
			if (view == null) 
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout._c_item_make_own, null);
		    
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.size = (TextView) view.findViewById(R.id.size);
				holder.number = (TextView) view.findViewById(R.id.number);
				holder.img = (SimpleDraweeView) view.findViewById(R.id.img);
				holder.img_delete = (ImageView) view.findViewById(R.id.img_delete);
				holder.img_add = (ImageView) view.findViewById(R.id.img_add);
				
				view.setTag(holder);
		    } 
		    else 
		    	holder = (ViewHolder) view.getTag();
		 	
		    holder.name.setText(item.getName());
		    holder.size.setText(item.getType());
		    // Slot numbers are shown starting from 1.
		    holder.number.setText("" + (position + 1));
		    
		    holder.img_delete.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Deleting puts a fresh placeholder in the slot; fillItems then redraws the
					// row and recomputes the total.
					CeptenAlMakeOwnItem bos_item = new CeptenAlMakeOwnItem("0", "", "", "", "0", "", "");
					
					results.set(position, bos_item);
					
					notifyDataSetChanged();
					
					fillItems();
				}
			});
		    
		    // Id "0" marks an empty slot: only the add icon is shown, and the delete icon and
		    // image are hidden.
		    if (item.getId().contentEquals("0"))
		    {
		    	holder.img_add.setVisibility(View.VISIBLE);
		    	holder.img_delete.setVisibility(View.GONE);
		    	holder.img.setVisibility(View.GONE);
		    }
		    else
		    {
		    	holder.img_add.setVisibility(View.GONE);
		    	holder.img_delete.setVisibility(View.VISIBLE);
		    	holder.img.setVisibility(View.VISIBLE);
		    	holder.img.setImageURI(item.getImage());
		    }
		    
		    view.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{					
					Intent intent = new Intent(m_activity, CeptenAlMakeOwnProducts.class);
					intent.putExtra("coming_position", position);
					intent.putExtra("title", baslik);
					// Request code 1 is the one onActivityResult accepts.
					startActivityForResult(intent, 1);
				}
			});
		    
		    return view;
		}
		
		public class ViewHolder
		{
			TextView name;
			TextView size;
			TextView number;
			
			SimpleDraweeView img;
			ImageView img_delete;
			ImageView img_add;
		}
	}
}
