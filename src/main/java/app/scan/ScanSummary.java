package app.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Immutable summary of one scan. Published samples are left out of findings and only add to
 * markerFiles.
 */
public final class ScanSummary {
   public final long endTime;
   public final int filesSkipped;
   public final List findings;
   public final int filesScanned;
   public final int appsScanned;
   public final boolean storageScanned;
   public final boolean cancelled;
   public final int emptyFiles;
   public final long startTime;
   public final int cachedItems;
   public final int markerFiles;

   /**
    * findings is read once and not kept. A negative markerFiles counts as zero.
    */
   public ScanSummary(long startTime, long endTime, int appsScanned, int filesScanned, int filesSkipped, int cachedItems, boolean storageScanned, boolean cancelled, List findings, int emptyFiles, int markerFiles) {
      this.startTime = startTime;
      this.endTime = endTime;
      this.appsScanned = appsScanned;
      this.filesScanned = filesScanned;
      this.filesSkipped = filesSkipped;
      this.cachedItems = cachedItems;
      this.storageScanned = storageScanned;
      this.cancelled = cancelled;
      this.emptyFiles = emptyFiles;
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

      // For example, a markerFiles argument of -3 with 2 published samples stores 2.
      this.markerFiles = Math.max(0, markerFiles) + published;
      this.findings = Collections.unmodifiableList(kept);
   }

   // Findings sharing a SHA-256 fingerprint are counted once.
   public final int countDistinctFlagged(boolean malicious) {
      HashSet fingerprints = new HashSet();
      int unnamed = 0;
      for (ScanFinding finding : (List<ScanFinding>)this.findings) {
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
      for (ScanFinding finding : (List<ScanFinding>)this.findings) {
         if (!finding.isExactMatch() && !finding.isPossibleMatch()) {
            continue;
         }
         count++;
      }
      return count;
   }

   public final int countHigh() {
      int count = 0;
      for (ScanFinding finding : (List<ScanFinding>)this.findings) {
         if (finding.severity == 2) {
            count++;
         }
      }
      return count;
   }

   public final int countReview() {
      int count = 0;
      for (ScanFinding finding : (List<ScanFinding>)this.findings) {
         if (finding.severity == 3) {
            count++;
         }
      }
      return count;
   }
}
