package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.widget.Toast;

public class Market79858
{

    public void runIntent(Context context)
    {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market79858_sublink);

        if(MarketLauncher.isAmazonMarket()){
        	String id = MarketLauncher.extractAppId(sublink);
			// An empty id shows a toast instead of opening anything.
			if(id.length() > 0){
				String appUrl = "amzn://apps/"+id;
				String linkUrl = "http://www.amazon.com/gp/mas/dl/"+id;
				MarketLauncher.openMarketLink(context, appUrl, linkUrl);
			}
			else{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
       		return;
        }
        else if(MarketLauncher.isAlternateMarket()){
        	String linkUrl = MarketLauncher.getAlternateMarketUrl(context, sublink);
			if(linkUrl != null && !linkUrl.equals("")){
				MarketLauncher.openMarketLink(context, linkUrl, linkUrl);
			}
       		return;
        }

        // Android Play Store
        String appUrl = "market://"+sublink;
        String linkUrl = "http://play.google.com/store/"+sublink;
        if(sublink.startsWith("details?") || sublink.startsWith("developer?")){
			linkUrl = "http://play.google.com/store/apps/"+sublink;
		}
        else if(sublink.startsWith("dev?")){
			linkUrl = "https://play.google.com/store/apps/"+sublink;
		}
        MarketLauncher.openMarketLink(context, appUrl, linkUrl);
    }

}
