/*
 * Builds and ranks the search-result container: provideSearchResultPerBuild turns a
 * document-id-to-weight map into article, image and calculator documents filled from their content
 * databases, adjustWeightForFullPhraseSearch raises one document's weight from a full-phrase
 * match, and sortCollectionsByWeight then orders the three typed lists with a caller-supplied
 * comparator. Every kept document is also appended to the combined all-items list, which sorting
 * here leaves in map order.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPCalculatorDocument;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.data.fragments.search.DMPPerformanceMetrics;
import com.syvirex.dmp.utils.DMTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DMPFullSearchResultProvider {

	public static DMPFullSearchResultItem provideSearchResultPerBuild(LinkedHashMap<DMPDocumentId, Integer> searchResultsMap,
												   final String searchString, final String translatedSearchTerm) {
		DMPFullSearchResultItem fullSearchResultItem = new DMPFullSearchResultItem();
		
		fullSearchResultItem.setSearchTerm(searchString);
		fullSearchResultItem.setTranslatedSearchTerm(translatedSearchTerm);

		// A null map yields an empty result that still carries both search terms.
		if (null == searchResultsMap) {
			searchResultsMap = new LinkedHashMap<DMPDocumentId, Integer>();
		}

		Set<String> categoryExcludedFromSearchResult = DMPApplication.getInstance().getCategoryExclusions();

		// populate data as results items according their type
		for (Map.Entry<DMPDocumentId, Integer> basicData : searchResultsMap.entrySet()) {
			DMPDocumentId documentId = basicData.getKey();
			// The database manager is chosen per entry from its content id, so one result set can
			// span several content databases.
			final DMPSQLiteDatabaseManager manager = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());
			// Exclusion matches on the Syvirex id; excluded entries and unknown types are left out
			// of every list.
			if (!categoryExcludedFromSearchResult.contains(documentId.getSyvirexId())) {
				switch (documentId.getType()) {

					case DMPDocumentId.dtArticle: {
			
						DMPArticleDocument articleDocument = new DMPArticleDocument(documentId);
						articleDocument.fillSearchData(manager);
						articleDocument.setSearchWeight(basicData.getValue());

						fullSearchResultItem.getArticleItems().add(articleDocument);
						fullSearchResultItem.getAllItems().add(articleDocument);
					}
						break;
	
					case DMPDocumentId.dtImage: {
			
						DMPImageDocument imageDocument = new DMPImageDocument(documentId);
						imageDocument.fillSearchData(manager);
						imageDocument.setSearchWeight(basicData.getValue());

	
						fullSearchResultItem.getImageItems().add(imageDocument);
						fullSearchResultItem.getAllItems().add(imageDocument);
					}
						break;
					case DMPDocumentId.dtCalculatorDocument: {
			
						DMPCalculatorDocument calculatorDocument = new DMPCalculatorDocument(documentId);
						calculatorDocument.fillSearchData(manager);
						calculatorDocument.setSearchWeight(basicData.getValue());

						fullSearchResultItem.getCalcItems().add(calculatorDocument);
						fullSearchResultItem.getAllItems().add(calculatorDocument);
					}
						break;
	
					default:
						break;
				}
			}

		}
		return fullSearchResultItem;
	}
	
	public static ArrayList<DMPDocument> provideAllDocumentsResult(DMPFullSearchResultItem dmpFullSearchResultItem) {

		return dmpFullSearchResultItem.getAllItems();
	}

	public static void adjustWeightForFullPhraseSearch(DMPDocument doc, final DMPSQLiteDatabaseManager manager,
			String processingSearchString, DMTimer debugTimer,
			DMPPerformanceMetrics performanceMetrics) {

		DMPDocumentId documentId = doc.getDocumentId();

		// Articles search their body text, flagged by bodyQuery; images and calculators search
		// their description; any other type runs no query and keeps its weight.
		int searchAdjust = 0;

		String query = null;
		boolean bodyQuery = false;
		switch (documentId.getType()) {
			case DMPDocumentId.dtArticle: {
				query = "select body from article where article_id = ?";
				bodyQuery = true;
				break;
			}
			case DMPDocumentId.dtImage: {
				query = "select description from image where image_id = ?";
				break;
			}
			case DMPDocumentId.dtCalculatorDocument: {
				query = "select description from calculator where calculator_id = ?";
				break;
			}
		}

		if (query != null) {
			searchAdjust = doc.processFullPhraseSearch(manager, query,
					bodyQuery, processingSearchString, debugTimer, performanceMetrics);
			
			// Only positive adjustments count: weight 5 with adjust 3 becomes 8, while 0 or a
			// negative value leaves 5.
			if (searchAdjust > 0) {
				doc.setSearchWeight(doc.getSearchWeight() + searchAdjust);
			}
		}
	}

	public static DMPFullSearchResultItem sortCollectionsByWeight(DMPFullSearchResultItem dmpFullSearchResultItem, Comparator weightComparator) {
		List<DMPArticleDocument> articleItems = dmpFullSearchResultItem
				.getArticleItems();

		// Each typed list is sorted in place and set back on the container; the raw comparator
		// must accept the document types in every list.
		Collections.sort(articleItems, weightComparator);

		dmpFullSearchResultItem.setArticleItems(articleItems);

		ArrayList<DMPDocument> imageItems = dmpFullSearchResultItem
				.getImageItems();

		Collections.sort(imageItems, weightComparator);

		dmpFullSearchResultItem.setImageItems(imageItems);

		ArrayList<DMPDocument> calcItems = dmpFullSearchResultItem
				.getCalcItems();

		Collections.sort(calcItems, weightComparator);

		dmpFullSearchResultItem.setCalcItems(calcItems);
		
		return dmpFullSearchResultItem;
	}
	

}
