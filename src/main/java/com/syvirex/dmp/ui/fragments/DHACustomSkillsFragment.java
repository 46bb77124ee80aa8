/*
 * Article fragment for a single custom skill: when one is set, its HTML replaces the inherited
 * content, and its title and id become the document title and id.
 */
package com.syvirex.dmp.ui.fragments;

import com.syvirex.dmp.data.DHACustomSkill;

public class DHACustomSkillsFragment extends DMPArticleFragment 
{
    private DHACustomSkill customSkill;

	public DHACustomSkillsFragment() {
		super();
	}

    public void setCustomSkill(DHACustomSkill value)
    {
        customSkill = value;
    }

    @Override
    protected String getContent() {
        if (customSkill != null) {
            return customSkill.toHTML();
        } else {
            return super.getContent();
        }
    }

	@Override
	protected String getDocumentTitle() {
		// Requires setCustomSkill to have been called with a non-null skill.
		return customSkill.title;
	}

	@Override
	protected String getDocumentSyvirexId() {
		return customSkill.id;
	}

	@Override
	public boolean hidesBottomBarWhenPushed() {
		return true;
	}
}
