package app.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Immutable summary of one scan. Published samples are left out of items and only add to
 * totalCount.
 */
public final class ScanSummary {
   public final long endTime;
   public final int itemCount;
   public final List items;
   public final int scanMode;
   public final int scanState;
   public final boolean cached;
   public final boolean cancelled;
   public final int errorCount;
   public final long startTime;
   public final int threatCount;
   public final int totalCount;

   /**
    * findings is read once and not kept. A negative extraCount counts as zero.
    */
   public ScanSummary(long startTime, long endTime, int scanState, int scanMode, int itemCount, int threatCount, boolean skipped, boolean cancelled, List findings, int errorCount, int extraCount) {
      this.startTime = startTime;
      this.endTime = endTime;
      this.scanState = scanState;
      this.scanMode = scanMode;
      this.itemCount = itemCount;
      this.threatCount = threatCount;
      this.cached = skipped;
      this.cancelled = cancelled;
      this.errorCount = errorCount;
      ArrayList kept = new ArrayList();
      Iterator iterator = findings.iterator();
      int published = 0;

      // Published samples are counted but left out of the item list.
      while (iterator.hasNext()) {
         ScanFinding finding = (ScanFinding)iterator.next();
         if (ActivationUtils.isPublishedSample(finding)) {
            published++;
         } else {
            kept.add(finding);
         }
      }

      // For example, an extraCount of -3 with 2 published samples gives a totalCount of 2.
      this.totalCount = Math.max(0, extraCount) + published;
      this.items = Collections.unmodifiableList(kept);
   }

   // Findings sharing a SHA-256 fingerprint are counted once.
   public final int countDistinctFlagged(boolean malicious) {
      HashSet fingerprints = new HashSet();
      int unnamed = 0;
      for (ScanFinding finding : (List<ScanFinding>)this.items) {
         if (malicious ? finding.isExactMatch() : finding.isPossibleMatch()) {
            // Fingerprints compare ignoring case. Findings without a fingerprint are each counted,
            // so two unnamed hits count as 2.
            if (ReportStore.hasText(finding.sha256)) {
               fingerprints.add(finding.sha256.toLowerCase(Locale.ROOT));
               continue;
            }
            unnamed++;
         }
      }
      return fingerprints.size() + unnamed;
   }

   /**
    * A finding that is both malicious and suspicious is counted once.
    */
   public final int countFlagged() {
      int count = 0;
      for (ScanFinding finding : (List<ScanFinding>)this.items) {
         if (!finding.isExactMatch() && !finding.isPossibleMatch()) {
            continue;
         }
         count++;
      }
      return count;
   }

   public final int countTypeTwo() {
      int count = 0;
      for (ScanFinding finding : (List<ScanFinding>)this.items) {
         if (finding.schema == 2) {
            count++;
         }
      }
      return count;
   }

   public final int countTypeThree() {
      int count = 0;
      for (ScanFinding finding : (List<ScanFinding>)this.items) {
         if (finding.schema == 3) {
            count++;
         }
      }
      return count;
   }
}
