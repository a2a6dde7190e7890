/*
 * Generic web page screen whose only addition is handing the shared data source to
 * BaseWebActivity.
 */
package br.com.briverio.activities;

import app.occurrence.ui.BaseWebActivity;

import app.model.CoreDataSource;
import app.model.DataSourceHolder;

public class WebActivity extends BaseWebActivity {
    @Override
    protected CoreDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }
}
